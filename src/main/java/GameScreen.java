/*
 * Runs a J2ME board-and-question game on one full-screen canvas. The game thread in run reads
 * queued keys each pass, then advances either the menu system or the in-game state machine
 * (switchState) and asks for a repaint; paint then draws whichever screen the shared static flags
 * select. Sprites are stored as packed paletted frames and re-encoded here into uncompressed PNG
 * bytes, with rotated and mirrored variants, before Image.createImage. Strings, tables, palettes
 * and sounds are read through one shared resource stream, and options, scores, saved games,
 * question progress and player names live in single-record stores. Almost all state is static and
 * shared with the UI callbacks, and loadTables then initGame must run before most other methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

	/**
	 * Fills the 256-entry lookup table for the reflected CRC-32 that PNG chunks use: each entry is
	 * the byte value n put through eight shift-and-xor steps with polynomial 0xedb88320.
	 */
	public static final void buildCrcTable()
	{
		crcTable = new int[ 256 ];
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
			{
				if ((c & 1) != 0)
					c = 0xedb88320 ^ c >>> 1;
				else
					c >>>= 1;
			}
			crcTable[ n ] = c;
		}
	}

	/**
	 * Folds the first length bytes of data into the running crc one byte per table lookup,
	 * building the table on first use. The caller seeds crc with -1 and inverts it at the end, as
	 * writeChunk does.
	 */
	public static final void updateCrc( byte[] data, int length )
	{
		if (crcTable == null)
			buildCrcTable();
		for (int n = 0; n < length; n++)
			crc = crcTable[ (crc ^ data[ n ]) & 0xff ] ^ crc >>> 8;
	}

	/**
	 * Stores value big-endian at chunkBuf[offset..offset+3], the byte order of PNG header fields.
	 */
	public static final void putInt( int offset, int value )
	{
		chunkBuf[ offset ] = (byte)(value >>> 24);
		chunkBuf[ offset + 1 ] = (byte)(value >>> 16 & 0xff);
		chunkBuf[ offset + 2 ] = (byte)(value >>> 8 & 0xff);
		chunkBuf[ offset + 3 ] = (byte)(value & 0xff);
	}

	/**
	 * Appends bytes to the PNG output at pngPos. The output starts at index 0 of imageBuf, the
	 * same array whose tail holds the packed frame being read (see decodeImage), so encoding
	 * relies on pngPos staying behind the source bytes still to be read.
	 */
	public static final void writeBytes( byte[] data, int length )
	{
		for (int n = 0; n < length; n++)
			imageBuf[ pngPos++ ] = data[ n ];
	}

	/**
	 * Big-endian four-byte write to the PNG output, used for chunk lengths and CRCs.
	 */
	public static final void writeInt( int value )
	{
		imageBuf[ pngPos++ ] = (byte)(value >>> 24);
		imageBuf[ pngPos++ ] = (byte)(value >>> 16);
		imageBuf[ pngPos++ ] = (byte)(value >>> 8);
		imageBuf[ pngPos++ ] = (byte)value;
	}

	// writes a PNG chunk of the given type from chunkBuf, followed by its CRC
	public static final void writeChunk( byte[] type, int length )
	{
		// The CRC covers the type and the data but not the length field, so crc is seeded here and
		// fed only the type and data below.
		crc = -1;
		writeInt( length );
		writeBytes( type, 4 );
		writeBytes( chunkBuf, length );
		updateCrc( type, 4 );
		updateCrc( chunkBuf, length );
		// PNG stores the ones' complement of the running register.
		writeInt( ~crc );
	}

	// builds an uncompressed paletted PNG from the frame at the given offset
	public static final int encodePng( int offset )
		throws Exception
	{
		// Output restarts at index 0 of imageBuf for every image.
		pngPos = 0;
		// The standard eight-byte PNG signature.
		byte[] signature = new byte[]{ -119, 80, 78, 71, 13, 10, 26, 10 };
		writeBytes( signature, 8 );
		// A frame starts with width and height as unsigned big-endian 16-bit values and one
		// palette-number byte; after them come width*height pixel bytes, one palette index each,
		// row by row.
		int width = readUShort( offset );
		offset += 2;
		int height = readUShort( offset );
		offset += 2;
		int palette = imageBuf[ offset ];
		offset++;
		if (palette < 0)
			palette += 256;
		// IHDR: width, height, bit depth 8, colour type 3 (indexed), then compression, filter and
		// interlace method 0.
		putInt( 0, width );
		putInt( 4, height );
		chunkBuf[ 8 ] = 8;
		chunkBuf[ 9 ] = 3;
		chunkBuf[ 10 ] = 0;
		chunkBuf[ 11 ] = 0;
		chunkBuf[ 12 ] = 0;
		writeChunk( ihdrType, 13 );
		// Palette colours are 16-bit 5-6-5 values widened to 8 bits per channel by repeating the
		// top bits, e.g. red 31 becomes (31<<3)+(31>>2) = 248+7 = 255 and green 63 becomes 252+3 =
		// 255. The loop begins at 1, so index 0 gets no colour of its own.
		for (int n = 1; n < palettes[ palette ].length; n++)
		{
			short color = palettes[ palette ][ n ];
			int red = color >> 11 & 0x1f;
			chunkBuf[ n * 3 ] = (byte)((red << 3) + (red >> 2));
			int green = color >> 5 & 0x3f;
			chunkBuf[ n * 3 + 1 ] = (byte)((green << 2) + (green >> 4));
			int blue = color & 0x1f;
			chunkBuf[ n * 3 + 2 ] = (byte)((blue << 3) + (blue >> 2));
		}
		writeChunk( plteType, palettes[ palette ].length * 3 + 3 );
		// tRNS with one byte gives the alpha of palette index 0. chunkBuf[0] still holds the top
		// byte of width from IHDR, which is 0 because width came from 16 bits, so index 0 is fully
		// transparent.
		writeChunk( trnsType, 1 );
		// Header size measured from the frame start, 5 when offset equals blockOffset as in every
		// caller here; flipFrame and rotateFrame need it, so a frame must be encoded once before
		// any transform.
		headerLength = offset - blockOffset;
		// The zlib stream header 0x78 0xDA goes in an IDAT chunk of its own. The following IDAT
		// chunks continue the same stream, which PNG allows because decoders join all IDAT data.
		chunkBuf[ 0 ] = 120;
		chunkBuf[ 1 ] = -38;
		writeChunk( idatType, 2 );
		int adlerA = 1;
		int adlerB = 0;
		// Each scanline is one filter byte plus width index bytes, so the raw stream holds
		// (width+1)*height bytes; e.g. a 10x4 frame gives 44 bytes in a single stored block.
		int remaining = (width + 1) * height;
		int pixel = 0;
		do
		{
			int blockSize = remaining;
			// Stored deflate blocks are capped so that the 5-byte block header plus the data
			// (4087+5 = 4092) fits in the 4096-byte chunkBuf.
			if (remaining > 4087)
				blockSize = 4087;
			remaining -= blockSize;
			for (int n = 0; n < blockSize; n++)
			{
				int value = 0;
				// Position 0 of every (width+1)-byte row is the filter byte, written as 0 (no
				// filter) without consuming a source byte.
				if (pixel % (width + 1) != 0)
				{
					value = imageBuf[ offset ];
					offset++;
				}
				pixel++;
				chunkBuf[ n + 5 ] = (byte)value;
				if (value < 0)
					value += 256;
				// Adler-32 over the uncompressed bytes, as the zlib trailer needs; reducing both
				// sums modulo 65521 after every byte keeps them far from overflow.
				int sumA = adlerA + value;
				int sumB = adlerB + sumA;
				adlerA = sumA % 65521;
				adlerB = sumB % 65521;
			}
			// Stored-block header: BFINAL set only on the last block, BTYPE 00 (no compression),
			// then LEN and its ones' complement NLEN, both little-endian as deflate requires.
			if (remaining == 0)
				chunkBuf[ 0 ] = 1;
			else
				chunkBuf[ 0 ] = 0;
			chunkBuf[ 1 ] = (byte)(blockSize & 0xff);
			chunkBuf[ 2 ] = (byte)(blockSize >>> 8 & 0xff);
			chunkBuf[ 3 ] = (byte)(0xffff - blockSize & 0xff);
			chunkBuf[ 4 ] = (byte)(0xffff - blockSize >>> 8 & 0xff);
			writeChunk( idatType, blockSize + 5 );
		} while (remaining > 0);
		// The Adler-32 trailer goes big-endian in one more IDAT chunk, and IEND closes the file.
		putInt( 0, (adlerB << 16) + adlerA );
		writeChunk( idatType, 4 );
		writeChunk( iendType, 0 );
		pngLength = pngPos;
		// Returns the offset just past the last pixel, where decodeImage finds the transform list.
		return offset;
	}

	/**
	 * Big-endian unsigned 16-bit read from imageBuf; the +256 corrections undo Java's signed
	 * bytes, e.g. bytes 0x01, 0xF4 give 256+244 = 500.
	 */
	public static final int readUShort( int offset )
	{
		int high = imageBuf[ offset ];
		int low = imageBuf[ offset + 1 ];
		if (high < 0)
			high += 256;
		if (low < 0)
			low += 256;
		return (high << 8) + low;
	}

	/**
	 * Reads resource "p" once: a count byte, then for each palette a size byte and size-1
	 * big-endian shorts stored from index 1, leaving index 0 at 0. paletteLoaded is set only after
	 * a full read, so a failed attempt is retried on the next call.
	 */
	public static final void loadPalettes()
	{
		if (paletteLoaded)
			return;
		try
		{
			openResource( "p", 0L );
			int count;
			if ((count = dataStream.readByte()) < 0)
				count += 256;
			palettes = new short[ count ][];
			for (int n = 0; n < count; n++)
			{
				int size;
				if ((size = dataStream.readByte()) < 0)
					size += 256;
				palettes[ n ] = new short[ size ];
				for (int k = 1; k < size; k++)
					palettes[ n ][ k ] = dataStream.readShort();
			}
			closeDataStream();
			paletteLoaded = true;
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Decodes the PNG bytes just built in imageBuf into a platform Image.
	 */
	public static final Image makeImage( byte[] data, int offset, int length )
	{
		return Image.createImage( data, offset, length );
	}

	/**
	 * Keeps an untouched copy of the packed frame in frameCopy so that each transform can start
	 * from the original pixels. blockOffset remembers where the frame sits in imageBuf.
	 */
	public static final void loadFrame( int offset, int length )
	{
		blockOffset = offset;
		frameWidth = readUShort( offset );
		frameHeight = readUShort( offset + 2 );
		// Copies only the frame's bytes, so frameCopy index 0 is the frame's first header byte and
		// every later frameCopy offset is relative to the frame start.
		for (int n = 0; n < length; n++)
			frameCopy[ n ] = imageBuf[ n + offset ];
	}

	/**
	 * Copies the saved pixels back in mirrored order, with the columns, the rows or both reversed.
	 * headerLength must already hold the header size, which encodePng sets.
	 */
	public static final void flipFrame( boolean reverseColumns, boolean reverseRows )
	{
		// dst walks imageBuf while src walks frameCopy in source order. With columns reversed each
		// row is written right to left from its last column, ending one before the row start, so
		// rowStep 2*width jumps to the end of the next row; e.g. width 4: row 0 goes to 3,2,1,0
		// and ends at -1, and -1+8 = 7 is the last column of row 1.
		int step = 1;
		int rowStep = 0;
		int dst = blockOffset + headerLength;
		int src = headerLength;
		if (reverseColumns)
		{
			step = -1;
			dst += frameWidth - 1;
			if (!reverseRows)
				rowStep = frameWidth * 2;
		}
		// With rows reversed writing starts at the last row; a left-to-right row ends at the next
		// row's start, so -2*width moves up one row. With both flags set writing starts at the
		// last pixel and steps -1 throughout, so rowStep stays 0.
		if (reverseRows)
		{
			dst += frameWidth * (frameHeight - 1);
			if (!reverseColumns)
				rowStep = -frameWidth * 2;
		}
		for (int row = 0; row < frameHeight; row++)
		{
			for (int col = 0; col < frameWidth; col++)
			{
				imageBuf[ dst ] = frameCopy[ src ];
				dst += step;
				src++;
			}
			dst += rowStep;
		}
	}

	/**
	 * Writes the saved pixels transposed so that the output is frameHeight wide and frameWidth
	 * tall: each source row becomes an output column, step frameHeight moves down one output row,
	 * and rowStep brings dst back to the top of the next column.
	 */
	public static final void rotateFrame( boolean reverseRows, boolean reverseColumns )
	{
		// Header bytes 0-1 hold width and 2-3 height, so swapping the pairs makes the encoded
		// image frameHeight wide.
		imageBuf[ blockOffset ] = frameCopy[ 2 ];
		imageBuf[ blockOffset + 1 ] = frameCopy[ 3 ];
		imageBuf[ blockOffset + 2 ] = frameCopy[ 0 ];
		imageBuf[ blockOffset + 3 ] = frameCopy[ 1 ];
		// These defaults give a plain transpose: source (row r, column c) lands at c*frameHeight +
		// r. For a frame 3 wide and 2 tall, pixel (0,2) goes to 2*2+0 = 4, output row 2, column 0.
		int step = frameHeight;
		int rowStep = -frameWidth * frameHeight + 1;
		int dst = blockOffset + headerLength;
		int src = headerLength;
		// The two flags choose which corner the transposed copy starts in and in which direction it
		// walks, so together they cover the four rotations and mirrors that swap the axes.
		if (reverseRows && reverseColumns)
		{
			// Both flags: starts at the last output byte and walks backwards, so source (r, c)
			// lands at output row w-1-c, column h-1-r, a mirror across the other diagonal.
			step = -frameHeight;
			rowStep = frameHeight * frameWidth - 1;
			dst += frameWidth * frameHeight - 1;
		} else
		if (reverseRows)
		{
			// Rows only: source row r fills output column h-1-r from top to bottom, a clockwise
			// quarter turn; rowStep steps back from below the column's end to the top of the
			// column to its left.
			rowStep = -frameHeight * frameWidth - 1;
			dst += frameHeight - 1;
		} else
		if (reverseColumns)
		{
			// Columns only: source row r fills output column r from bottom to top, a
			// counter-clockwise quarter turn.
			rowStep = frameHeight * frameWidth + 1;
			step = -frameHeight;
			dst += frameHeight * ( frameWidth - 1 );
		}
		for (int row = 0; row < frameHeight; row++)
		{
			for (int col = 0; col < frameWidth; col++)
			{
				imageBuf[ dst ] = frameCopy[ src ];
				dst += step;
				src++;
			}
			dst += rowStep;
		}
	}

	/**
	 * Rebuilds one transformed variant of the current frame and encodes it as a PNG. The header
	 * and pixels are restored from frameCopy first, so transforms never stack on each other.
	 */
	public static final void drawTransformed( int n )
		throws Exception
	{
		// Only the header is copied here; every transform then rewrites all frameWidth*frameHeight
		// pixels from frameCopy itself.
		for (int n1 = 0; n1 < headerLength; n1++)
			imageBuf[ n1 + blockOffset ] = frameCopy[ n1 ];

		// Transform codes: 1 and 3 are the clockwise and counter-clockwise quarter turns, 2 a half
		// turn (both flips), 4 a left-right mirror, 5 an up-down mirror, 6 and 7 the two diagonal
		// mirrors; 0 or any other code re-encodes the frame unchanged.
		switch (n)
		{
			case 1:
				rotateFrame( true, false );
				break;

			case 2:
				flipFrame( true, true );
				break;

			case 3:
				rotateFrame( false, true );
				break;

			case 4:
				flipFrame( true, false );
				break;

			case 5:
				flipFrame( false, true );
				break;

			case 6:
				rotateFrame( false, false );
				break;

			case 7:
				rotateFrame( true, true );
				break;

			default:
				break;
		}
		encodePng( blockOffset );
	}

	/**
	 * Maps a logical sprite number to a slot in images. When transform is non-zero it walks the
	 * variant slots until it finds the one tagged with that code or reaches the 15 end marker.
	 */
	public static final int findImageIndex( int n, int transform )
	{
		// dataTable[188+n] is sprite n's first image slot: the untransformed image sits there and
		// its variants in the slots right after it.
		int index = dataTable[ 188 + n ];
		if (transform != 0)
		{
			int current;
			do
			{
				// If the transform is not present among the variants, the base slot is not used; the
				// slot at the terminator is returned instead.
				if ((current = imageFlags[ index ]) == 15)
					return index;
				// imageFlags stores each code one slot before its image (decodeImage writes code k
				// at base+k and the image at base+k+1), so stepping past the match lands on the
				// right image; e.g. codes {4, 2}: transform 2 checks base (4), then base+1 (2) and
				// returns base+2.
				index++;
			} while (current != transform);
			return index;
		}
		return index;
	}

	/**
	 * Size of the untransformed image; drawSprite uses it for anchoring even when it draws a
	 * transformed variant.
	 */
	public static final int imageHeight( int n )
	{
		int n1 = findImageIndex( n, 0 );
		return images[ n1 ].getHeight();
	}

	public static final int imageWidth( int n )
	{
		int n1 = findImageIndex( n, 0 );
		return images[ n1 ].getWidth();
	}

	/**
	 * Loads group n from resource "g<n>": dataTable[176+n] frames starting at sprite
	 * dataTable[182+n], decoded one after another from the shared stream. The group counts as
	 * loaded when its first sprite's slot holds an image, so a repeat call returns at once.
	 */
	public static final void loadImageGroup( int n )
	{
		short count = dataTable[ 176 + n ];
		int n2 = dataTable[ 182 + n ];
		loadPalettes();
		if (images[ findImageIndex( n2, 0 ) ] != null)
			return;
		try
		{
			openResource( new StringBuffer( "g" ).append( n ).toString(), 0L );
			for (int n3 = 0; n3 < count; n3++)
			{
				// Lets the loading screen repaint, at most every 100 ms, while many frames decode.
				tick( 2, n2 );
				decodeImage( n2 );
				n2++;
			}

			closeDataStream();
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Nulls the image slots from the base slot of the group's first sprite through the base slot
	 * of its last sprite, so loadImageGroup decodes the group again when next asked.
	 */
	public static final void unloadImageGroup( int n )
	{
		short first = dataTable[ 182 + n ];
		int last = first + dataTable[ 176 + n ] - 1;
		short from = dataTable[ 188 + first ];
		short to = dataTable[ 188 + last ];
		for (int n5 = from; n5 <= to; n5++)
			images[ n5 ] = null;
	}

	/**
	 * Reads sprite n's packed record, dataSizes[39+n] bytes, into the end of imageBuf (ending one
	 * byte before the array end), so the PNG can be written from index 0 of the same buffer.
	 */
	public static final void decodeImage( int n )
	{
		try
		{
			int size = dataSizes[ 39 + n ];
			int offset = 33556 - size - 1;
			readFully( offset, size, imageBuf );
			loadFrame( offset, size );
			int pos = encodePng( offset );
			// The untransformed image goes to the sprite's base slot.
			images[ dataTable[ 188 + n ] ] = makeImage( imageBuf, 0, pngLength );
			int count;
			// The byte after the pixels holds, in its low four bits, how many transform codes
			// follow, one byte each.
			if ((count = imageBuf[ pos++ ] & 0xf) > 0)
			{
				int[] transforms = new int[ count ];
				for (int n6 = 0; n6 < count; n6++)
					transforms[ n6 ] = imageBuf[ pos++ ];

				// Each variant is rebuilt from frameCopy rather than from the previous variant,
				// stored after the base slot, with its code one slot earlier in imageFlags; the 15
				// after the last code ends the list for findImageIndex.
				for (int n7 = 0; n7 < count; n7++)
				{
					drawTransformed( transforms[ n7 ] );
					images[ dataTable[ 188 + n ] + n7 + 1 ] = makeImage( imageBuf, 0, pngLength );
					imageFlags[ dataTable[ 188 + n ] + n7 ] = transforms[ n7 ];
				}

				imageFlags[ dataTable[ 188 + n ] + count ] = 15;
				return;
			}
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Anchor bits follow Graphics: HCENTER (1) and RIGHT (8) shift left by half or all of the
	 * width, VCENTER (2) and BOTTOM (32) shift up; the image is then drawn by its top-left corner.
	 * E.g. anchor 3 centres a 24x24 sprite at (88,104) by drawing it at (76,92).
	 */
	public static final void drawSprite( int n, int x, int y, int anchor, int transform )
	{
		int width = imageWidth( n );
		int height = imageHeight( n );
		int left = x - textOffsetX( anchor, width );
		int top = y - textOffsetY( anchor, height );
		int index = findImageIndex( n, transform );
		graphics.drawImage( images[ index ], left, top, 0 );
	}

	/**
	 * Only the sound currently playing gets the new level; any other sound takes the volume when
	 * playSound starts it.
	 */
	public static final void applyVolume( int n )
	{
		if (currentSound != -1)
			setPlayerVolume( n, dataTable[ 269 + currentSound ] );
	}

	/**
	 * Maps the option scale 0-64 to percent: n*100>>6, then *256>>8 which leaves it unchanged,
	 * clamped to 0-100; e.g. 64 gives 100, 32 gives 50, 8 gives 12. A player without a
	 * VolumeControl is left alone.
	 */
	public static final void setPlayerVolume( int n, int n1 )
	{
		if (players != null && players[ n1 ] != null)
		{
			int n2;
			if ((n2 = (n * 100 >> 6) * 256 >> 8) > 100)
				n2 = 100;
			else
			if (n2 < 0)
				n2 = 0;
			try
			{
				volumeControl = (VolumeControl)players[ n1 ].getControl( "VolumeControl" );
				volumeControl.setLevel( n2 );
				return;
			} catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Two sound groups and eleven player slots, with no sound current.
	 */
	public static final void initSounds()
	{
		soundLoaded = new boolean[ 2 ];
		players = new Player[ 11 ];
		currentSound = -1;
		for (int n = 0; n < 2; n++)
			soundLoaded[ n ] = false;

		soundReady = true;
	}

	/**
	 * Opens resource "s" skipped to the group's first sound (dataSizes[116+first]) and reads the
	 * group's sounds back to back, each dataSizes[127+i] bytes of type itemTypes[39+i]. Types 1, 3
	 * and 4 become prefetched MIDI, WAV or AMR players in slot dataTable[269+i]; other types are
	 * still read so the stream stays aligned for the next sound.
	 */
	public static final void loadSoundGroup( int n )
	{
		if (!soundReady)
			initSounds();
		if (soundLoaded[ n ])
			return;
		short first = dataTable[ 267 + n ];
		short count = dataTable[ 265 + n ];
		openResource( "s", dataSizes[ 116 + first ] );
		for (int n1 = first; n1 < first + count; n1++)
		{
			tick( 3, n1 );
			byte type = itemTypes[ 39 + n1 ];
			int length = dataSizes[ 127 + n1 ];
			short slot = dataTable[ 269 + n1 ];
			byte data[] = new byte[ length ];
			try
			{
				readFully( 0, length, data );
				boolean supported = false;
				String mimeType = null;
				switch (type)
				{
					case 1:
						mimeType = "audio/midi";
						supported = true;
						break;

					case 3:
						mimeType = "audio/x-wav";
						supported = true;
						break;

					case 4:
						mimeType = "audio/amr";
						supported = true;
						break;

					default:
						break;
				}
				if (supported)
				{
					players[ slot ] = Manager.createPlayer( new ByteArrayInputStream( data, 0, length ), mimeType );
					players[ slot ].prefetch();
					players[ slot ].addPlayerListener( playerListener );
				}
			} catch (Exception e)
			{
			}
		}

		closeDataStream();
		// The group is marked loaded even when some players could not be created; their slots stay
		// null.
		soundLoaded[ n ] = true;
	}

	/**
	 * Stops the group's sounds, closes and frees each player it created, and marks it unloaded so
	 * loadSoundGroup builds it again.
	 */
	public static final void unloadSoundGroup( int n )
	{
		if (!soundReady)
			return;
		stopSoundGroup( n );
		if (soundLoaded[ n ])
		{
			short first = dataTable[ 267 + n ];
			short count = dataTable[ 265 + n ];
			for (int n1 = first; n1 < first + count; n1++)
			{
				byte type;
				if ((type = itemTypes[ 39 + n1 ]) == 1 || type == 4 || type == 3)
				{
					short slot = dataTable[ 269 + n1 ];
					if (players[ slot ] != null)
					{
						players[ slot ].close();
						players[ slot ] = null;
					}
				}
			}

			soundLoaded[ n ] = false;
		}
	}

	/**
	 * Only one sound plays at a time. Everything else is stopped before the new sound starts. A
	 * loopCount of 1 plays once, 0 loops forever (-1 for the player), and any other value is
	 * passed through.
	 */
	public static final void playSound( int n, int n1, int loopCount )
	{
		byte type = itemTypes[ 39 + n ];
		// options[0] is the sound switch; while it is 0 nothing starts.
		if (options[ 0 ] == 0)
			return;
		stopAllSounds();
		short slot = dataTable[ 269 + n ];
		if (type == 1 || type == 4 || type == 3)
		{
			if (currentSound != -1)
				stopSound( currentSound );
			try
			{
				// The volume, 0-64, is applied from options[1] each time a sound starts.
				setPlayerVolume( options[ 1 ], slot );
				if (loopCount != 1)
				{
					if (loopCount == 0)
						loopCount = -1;
					players[ slot ].setLoopCount( loopCount );
				}
				// Rewinds so a sound played before starts from its beginning.
				players[ slot ].setMediaTime( 0L );
				players[ slot ].start();
			} catch (Exception e)
			{
			}
			currentSound = n;
		}
	}

	/**
	 * Stops sound n only when it is the current one; any other id is ignored, so stopping sounds
	 * that are not playing costs nothing.
	 */
	public static final void stopSound( int n )
	{
		short slot = dataTable[ 269 + n ];
		byte type;
		if (((type = itemTypes[ 39 + n ]) == 1 || type == 4 || type == 3) && n == currentSound)
		{
			currentSound = -1;
			try
			{
				players[ slot ].stop();
				return;
			} catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Runs stopSound over every sound of a loaded group; only the current one is actually stopped.
	 */
	public static final void stopSoundGroup( int n )
	{
		if (soundLoaded[ n ])
		{
			short first = dataTable[ 267 + n ];
			short count = dataTable[ 265 + n ];
			for (int n2 = first; n2 < first + count; n2++)
				stopSound( n2 );
		}
	}

	/**
	 * Does nothing before initSounds has run.
	 */
	public static final void stopAllSounds()
	{
		if (soundReady)
		{
			for (int n = 0; n < 2; n++)
				stopSoundGroup( n );
		}
	}

	/**
	 * Horizontal anchor offset: half the width for HCENTER (1), the full width for RIGHT (8), 0
	 * for LEFT.
	 */
	public static final int textOffsetX( int n, int n1 )
	{
		if ((n & 1) != 0)
			return n1 >> 1;
		if ((n & 8) != 0)
			return n1;
		else
			return 0;
	}

	/**
	 * Vertical anchor offset: half the height for VCENTER (2), the full height for BOTTOM (0x20),
	 * 0 for TOP.
	 */
	public static final int textOffsetY( int n, int n1 )
	{
		if ((n & 2) != 0)
			return n1 >> 1;
		if ((n & 0x20) != 0)
			return n1;
		else
			return 0;
	}

	/**
	 * The low seven bits of n pick the font. With bit 0x200 a copy is first drawn in textColor one
	 * pixel left and one down as a shadow; the text itself then uses the colour the caller had
	 * set.
	 */
	public static final void drawText( int n, String s, int n1, int n2, int n3 )
	{
		applyFont( graphics, n & 0x7f );
		int n4 = graphics.getColor();
		graphics.setColor( textColor );
		if ((n & 0x200) != 0)
			graphics.drawString( s, n1 - 1, n2 + 1, n3 );
		graphics.setColor( n4 );
		graphics.drawString( s, n1, n2, n3 );
	}

	public static final int textWidth( int n, String s )
	{
		Font font = fontFor( n );
		return font.stringWidth( s );
	}

	/**
	 * Font ids 0, 1 and 2 are bold small, medium and large, 16 is plain small; any other id gives
	 * null.
	 */
	public static final Font fontFor( int i )
	{
		switch (i & 0x7f)
		{
			case 0:
				return fontBoldSmall;

			case 1:
				return fontBoldMedium;

			case 2:
				return fontBoldLarge;

			case 16:
				return fontPlainSmall;
		}
		return null;
	}

	/**
	 * Skips setFont when the same font was already set on the same Graphics in the same frame;
	 * paint resets lastFontId to -1 so every paint sets it at least once.
	 */
	public static final void applyFont( Graphics g, int n )
	{
		n &= 0x7f;
		if (lastGraphics == g && lastFontFrame == frameCount && lastFontId == n)
			return;
		lastGraphics = g;
		lastFontFrame = frameCount;
		lastFontId = n;
		g.setFont( fontFor( n ) );
	}

	/**
	 * Same ids as fontFor; an unknown id gives -1.
	 */
	public static final int fontHeight( int n )
	{
		switch (n & 0x7f)
		{
			case 0:
				return fontBoldSmall.getHeight();

			case 1:
				return fontBoldMedium.getHeight();

			case 2:
				return fontBoldLarge.getHeight();

			case 16:
				return fontPlainSmall.getHeight();
		}
		return -1;
	}

	/**
	 * Stores the clip so applyClip can set it again on the current Graphics.
	 */
	public static final void setClipRect( int n, int n1, int n2, int n3 )
	{
		clipX = n;
		clipY = n1;
		clipWidth = n2;
		clipHeight = n3;
		applyClip();
	}

	public static final void applyClip()
	{
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	/**
	 * Fills a one-pixel-high span from the smaller x up to, not including, the larger; equal ends
	 * draw nothing.
	 */
	public static final void drawHLine( int n, int n1, int n2 )
	{
		if (n2 < n)
		{
			int n3 = n;
			n = n2;
			n2 = n3;
		}
		graphics.fillRect( n, n1, n2 - n, 1 );
	}

	/**
	 * Scanline fill: the three conditional swaps sort the vertices so that y1 <= y2 <= y3, then
	 * both edges are walked in 8-bit fixed point.
	 */
	public static final void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 )
	{
		if (y2 < y1)
		{
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}
		if (y3 < y2)
		{
			int t = y3;
			y3 = y2;
			y2 = t;
			t = x3;
			x3 = x2;
			x2 = t;
		}
		if (y2 < y1)
		{
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}
		// Triangles wholly above row 0 or below row 208 are skipped; partly visible ones are drawn
		// whole and clipped by Graphics.
		if (y3 < 0 || y1 > 208)
			return;
		int h12 = y2 - y1;
		int h13 = y3 - y1;
		int h23 = y3 - y2;
		int slope12 = 0;
		int slope13 = 0;
		int slope23 = 0;
		// Slopes are x change per row times 256; a zero-height edge keeps slope 0 rather than
		// dividing by zero. E.g. x from 10 to 20 over 4 rows gives 2560/4 = 640, two and a half
		// pixels per row.
		if (h12 != 0)
			slope12 = (x2 - x1 << 8) / h12;
		if (h13 != 0)
			slope13 = (x3 - x1 << 8) / h13;
		if (h23 != 0)
			slope23 = (x3 - x2 << 8) / h23;
		int edge12 = 0;
		int edge13 = 0;
		// The upper part spans between edges 1-2 and 1-3; the lower part keeps edge 1-3 and swaps
		// in edge 2-3. Row y3 itself is not drawn.
		for (int y = y1; y < y2; y++)
		{
			drawHLine( x1 + (edge12 >> 8), y, x1 + (edge13 >> 8) );
			edge12 += slope12;
			edge13 += slope13;
		}

		int edge23 = 0;
		for (int y = y2; y < y3; y++)
		{
			drawHLine( x2 + (edge23 >> 8), y, x1 + (edge13 >> 8) );
			edge23 += slope23;
			edge13 += slope13;
		}
	}

	/**
	 * startMs is the time origin; every later clock value is milliseconds since it, kept in an
	 * int.
	 */
	public static final void startTimer()
	{
		startMs = (int)System.currentTimeMillis();
		elapsedMs = 0;
		nowMs = 0;
		lastNowMs = 0;
		resetTimer();
	}

	/**
	 * Restarts frame and game-time counters but keeps startMs, so elapsedMs continues from the
	 * real time since startTimer.
	 */
	public static final void resetTimer()
	{
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		gameTimeMs = 0;
		timerFrozen = false;
		elapsedMs = (int)System.currentTimeMillis() - startMs;
		for (int n = 0; n < 4; n++)
			frameTimes[ n ] = 0;

		blinkOn = true;
		blinkTimerMs = 0;
	}

	/**
	 * Called once per frame by run and by tick during loads.
	 */
	public static final void updateTimer()
	{
		frameCount++;
		lastNowMs = elapsedMs;
		nowMs = (int)System.currentTimeMillis() - startMs;
		// ix is real time since the last smoothed value; a jump over one second either way sets
		// this frame's delta to 10 ms so waits and animations do not leap.
		int ix = nowMs - lastNowMs;
		for (int n1 = 0; n1 < 3; n1++)
			frameTimes[ n1 ] = frameTimes[ n1 + 1 ];

		frameTimes[ 3 ] = nowMs;
		if (sampleCount < 4)
			sampleCount++;
		// The average frame time comes from the oldest of up to four recent raw timestamps.
		averageFrame = ( nowMs - frameTimes[ 4 - sampleCount ] ) / sampleCount;
		frameDelta = elapsedMs;
		elapsedMs += averageFrame;
		// After adding the average, a quarter of the remaining gap to the real clock is added, so
		// elapsedMs tracks real time smoothly; e.g. 40 ms behind adds 10.
		elapsedMs += nowMs - elapsedMs >> 2;
		frameDelta = elapsedMs - frameDelta;
		if (ix < -1000 || ix > 1000)
			frameDelta = 10;
		if (frameDelta < 0)
			frameDelta = 0;
		// gameTimeMs, which all game waits and animations use, advances only while a game is
		// active and not frozen, so time in the pause menu is not counted.
		if (gameActive && !timerFrozen)
			gameTimeMs += frameDelta;
		// blinkOn toggles every 300 ms of elapsed time for cursors and blinking markers.
		if (elapsedMs - blinkTimerMs > 300)
		{
			blinkOn = !blinkOn;
			blinkTimerMs = elapsedMs;
		}
	}

	/**
	 * Options are three bytes, [0] the sound switch and [1] the volume 0-64; a missing or
	 * wrong-sized record becomes sound on with volume 0. The stored volume is parked in
	 * savedVolume and options[1] starts at 0, and handleCommand(9) brings it back.
	 */
	public static final void loadOptions()
	{
		options = readRecord( "ropt" );
		if (options == null || options.length != 3)
		{
			options = new byte[ 3 ];
			for (int n1 = 0; n1 < 3; n1++)
				options[ n1 ] = 0;

			options[ 0 ] = 1;
			options[ 1 ] = 0;
		}
		savedVolume = options[ 1 ];
		options[ 1 ] = 0;
	}

	public static final void saveOptions()
	{
		writeRecord( "ropt", options );
	}

	/**
	 * Resource "i" holds, in order, 50 bytes of itemTypes, 495 big-endian shorts of dataTable and
	 * 138 ints of dataSizes; nearly every other loader indexes these, so run calls this first.
	 */
	public static final void loadTables()
	{
		try
		{
			openResource( "i", 0L );
			itemTypes = new byte[ 50 ];
			readFully( 0, 50, itemTypes );
			dataTable = new short[ 495 ];
			for (int n1 = 0; n1 < 495; n1++)
				dataTable[ n1 ] = dataStream.readShort();

			dataSizes = new int[ 138 ];
			for (int n2 = 0; n2 < 138; n2++)
				dataSizes[ n2 ] = dataStream.readInt();

			closeDataStream();
			return;
		} catch (IOException e)
		{
			return;
		}
	}

	/**
	 * While loadingScreen is set this draws either the boxed loading label, once per
	 * requestLoading, or the spinner; otherwise the menus when no game is active, else the current
	 * game state.
	 */
	public static final void paintFrame()
	{
		if (loadingScreen)
		{
			if (showingLoading)
			{
				String s = strings[ 50 ];
				// One, two or three dots in turn, advanced by loadingDots.
				for (int n1 = 0; n1 < 1 + loadingDots % 3; n1++)
					s = new StringBuffer().append( s ).append( '.' ).toString();

				loadingDots++;
				int labelWidth;
				// Box width is the label with three dots plus a quarter, centred on x 88. The
				// text's left edge is placed from the same three-dot width, so it stays put as the
				// dots change.
				int n = (labelWidth = textWidth( 0, new StringBuffer().append( strings[ 50 ] ).append( "..." ).toString() )) + (labelWidth >> 2);
				int n3 = fontBoldSmall.getHeight();
				int n4 = 104 - (n3 >> 1) - n3;
				graphics.setColor( 0 );
				// A black copy one pixel left and two down gives the box a shadow.
				graphics.fillRect( 88 - (n >> 1) - 1, n4 + 2, n, n3 << 1 );
				graphics.setColor( 7191009 );
				graphics.fillRect( 88 - (n >> 1), n4, n, n3 << 1 );
				graphics.setColor( 0xffffff );
				graphics.drawRect( 88 - (n >> 1), n4, n, n3 << 1 );
				graphics.setColor( 0xffffff );
				drawText( 0, s, 88 - (textWidth( 0, new StringBuffer().append( strings[ 50 ] ).append( "..." ).toString() ) >> 1), 104, 36 );
				// One-shot: the next loading paint shows the spinner unless requestLoading sets
				// the flag again.
				showingLoading = false;
				return;
			}
			drawSpinner();
			return;
		}
		if (!gameActive)
		{
			drawMenu();
			return;
		}
		drawCurrentScreen();
	}

	/**
	 * Called from the loaders; does nothing until initGame sets initialized, then advances the
	 * clock and may block for a loading repaint.
	 */
	public static final void tick( int n, int n1 )
	{
		if (!initialized)
			return;
		updateTimer();
		throttlePaint( n, n1 );
	}

	/**
	 * Marks the next paint as the boxed loading message and waits for it to be drawn.
	 */
	public static final void requestLoading()
	{
		showingLoading = true;
		waitForPaint();
	}

	/**
	 * On the title screen this queues the key dataTable[4], the same simulated press drawIntro
	 * sends; the -50 offsets the +50 that keyPressed adds.
	 */
	public final void hideNotify()
	{
		if (titleScreen && !textMode)
			gameInstance.keyPressed( dataTable[ 4 ] - 50 );
		stopAllSounds();
		// Leaving the screen in the middle of a game opens the pause menu, unless a text box is
		// the reason the screen went away. The game thread opens it, as it owns the menus.
		if (gameActive && !waitingForText)
			pauseRequested = true;
		// While hidden is set, run sleeps in 100 ms steps.
		hidden = true;
	}

	/**
	 * Drops keys held when the screen went away and marks a repaint as needed.
	 */
	public final void showNotify()
	{
		resetKeys();
		repaintNeeded = true;
		if (titleScreen && !textMode)
			gameInstance.keyPressed( dataTable[ 4 ] - 50 );
		hidden = false;
	}

	/**
	 * Returns record 1 of the named store, or null when the store is missing or unreadable; the
	 * store is closed either way.
	 */
	public static final byte[] readRecord( String name )
	{
		RecordStore store = null;
		byte data[] = null;
		try
		{
			store = RecordStore.openRecordStore( name, false );
			data = store.getRecord( 1 );
		} catch (Exception e)
		{
		}
		try
		{
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e)
		{
		}
		return data;
	}

	/**
	 * Creates the store if needed, then adds the record to an empty store or overwrites record 1,
	 * so each store is kept to one record. Returns false if opening or writing failed.
	 */
	public static final boolean writeRecord( String name, byte data[] )
	{
		RecordStore store = null;
		boolean saved = true;
		try
		{
			store = RecordStore.openRecordStore( name, true );
			if (store.getNumRecords() == 0)
				store.addRecord( data, 0, data.length );
			else
				store.setRecord( 1, data, 0, data.length );
		} catch (Exception e)
		{
			saved = false;
		}
		try
		{
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e)
		{
		}
		return saved;
	}

	/**
	 * Any error, including a missing store, is ignored.
	 */
	public static final void deleteRecord( String name )
	{
		try
		{
			RecordStore.deleteRecordStore( name );
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Only one resource stream is open at a time: every loader opens through openResource, which
	 * closes the previous one first.
	 */
	public static final void closeDataStream()
	{
		if (dataStream != null)
		{
			try
			{
				dataStream.close();
			} catch (Exception e)
			{
			}
			dataStream = null;
		}
	}

	/**
	 * Opens "/name" from the application's resources and skips offset bytes. On failure dataStream
	 * stays null and the caller's next read fails.
	 */
	public static final void openResource( String name, long offset )
	{
		try
		{
			tick( 4, (int)offset );
			closeDataStream();
			DataInputStream in = new DataInputStream( gameInstance.getClass().getResourceAsStream( new StringBuffer( "/" ).append( name ).toString() ) );
			// skip may return fewer bytes than asked, hence the loop.
			while (offset > 0L)
				offset -= in.skip( offset );
			dataStream = in;
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked; fills buffer[offset..offset+length).
	 */
	public static final void readFully( int offset, int length, byte buffer[] )
		throws IOException
	{
		while (length > 0)
		{
			int read = dataStream.read( buffer, offset, length );
			offset += read;
			length -= read;
		}
	}

	/**
	 * Reads n2 bytes, that is n2/2 big-endian shorts, from resource "b<n>" starting at byte n1,
	 * reusing as when it is large enough. E.g. (0, 224, 432) reads 216 shorts from byte 224 of
	 * "b0". If reading fails the array comes back partly filled.
	 */
	public static final short[] readShortTable( int n, int n1, int n2, short as[] )
	{
		if (as == null || as.length < n2 >> 1)
			as = new short[ n2 >> 1 ];
		try
		{
			openResource( new StringBuffer( "b" ).append( n ).toString(), n1 );
			for (int n3 = 0; n3 < n2 >> 1; n3++)
				as[ n3 ] = dataStream.readShort();

			closeDataStream();
			return as;
		} catch (Exception e)
		{
		}
		return as;
	}

	/**
	 * String group n covers ids dataTable[39+n] up to, not including, dataTable[40+n].
	 */
	public static final void clearStrings( int n )
	{
		for (int n1 = dataTable[ 39 + n ]; n1 < dataTable[ 39 + (n + 1) ]; n1++)
			strings[ n1 ] = null;
	}

	/**
	 * A group counts as loaded when its first string is non-null. It is read from resource
	 * "l<itemTypes[n]>" at byte dataSizes[n].
	 */
	public static final void loadStrings( int n )
	{
		if (strings[ dataTable[ 39 + n ] ] != null)
			return;
		try
		{
			openResource( new StringBuffer( "l" ).append( itemTypes[ n ] ).toString(), dataSizes[ n ] );
			for (int n1 = dataTable[ 39 + n ]; n1 < dataTable[ 39 + (n + 1) ]; n1++)
			{
				int i;
				// A length byte of 255 means a 16-bit length follows.
				if ((i = dataStream.readUnsignedByte()) == 255)
					i = dataStream.readUnsignedShort();
				char chars[] = new char[ i ];
				for (int n3 = 0; n3 < i; n3++)
				{
					int n2 = dataStream.readUnsignedByte();
					// Each stored byte indexes a character table in dataTable starting at 79.
					chars[ n3 ] = (char)dataTable[ 79 + n2 ];
				}

				strings[ n1 ] = new String( chars );
			}

			closeDataStream();
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Replaces the first "%i" with value; i must be one digit since exactly two characters are
	 * replaced. Text without the marker comes back unchanged, e.g. ("Round %1", "3", 1) gives
	 * "Round 3".
	 */
	public static final String replaceParam( String text, String value, int i )
	{
		int at;
		if ((at = text.indexOf( new StringBuffer( "%" ).append( i ).toString() )) == -1)
			return text;
		return new StringBuffer().append( text.substring( 0, at ) ).append( value ).append( text.substring( at + 2, text.length() ) ).toString();
	}

	/**
	 * Empties the key queue and clears every held flag.
	 */
	public static final void resetKeys()
	{
		keyCount = 0;
		for (int n = 0; n < 110; n++)
			keyHeld[ n ] = false;
	}

	/**
	 * Runs on the UI thread. Any press wakes the game thread if it sleeps idle in run. Codes -50
	 * to 59 are shifted by 50 into 0..109 and queued with a down flag; others are dropped.
	 */
	public final void keyPressed( int i )
	{
		lastInputMs = (int)System.currentTimeMillis();
		synchronized (inputLock)
		{
			inputLock.notifyAll();
		}
		// keyHeld has 110 entries, which sets the accepted range.
		if (i + 50 >= 110 || i < -50)
			return;
		inputPending = true;
		// A full queue of 19 events is discarded rather than growing.
		if (keyCount >= 19)
			resetKeys();
		i += 50;
		keyQueue[ keyCount ] = i;
		keyDown[ keyCount ] = true;
		keyCount++;
	}

	/**
	 * Same queueing as keyPressed, but a release neither wakes an idle game thread nor updates
	 * lastInputMs.
	 */
	public final void keyReleased( int i )
	{
		if (i + 50 >= 110 || i < -50)
			return;
		inputPending = true;
		if (keyCount >= 19)
			resetKeys();
		i += 50;
		keyQueue[ keyCount ] = i;
		keyDown[ keyCount ] = false;
		keyCount++;
	}

	/**
	 * Pressed keys go to the menu or the game handler depending on gameActive. Releases only clear
	 * keyHeld.
	 */
	public static final void processKeys()
	{
		for (int n1 = 0; n1 < keyCount; n1++)
		{
			int n = keyQueue[ n1 ];
			if (keyDown[ n1 ])
			{
				keyHeld[ n ] = true;
				if (!gameActive)
					handleKeyInput( n );
				else
					handleGameKey( n );
			} else
			if (keyHeld[ n ])
			{
				keyHeld[ n ] = false;
			}
		}

		// The queue empties only after all entries are handled; a handler that calls resetKeys
		// sets keyCount to 0 and so ends the loop early, dropping later entries.
		keyCount = 0;
	}

	// a value of 65536 or more packs a count (high half) and a dataTable offset (low half) of key codes
	public static final boolean keyMatches( int n, int n1 )
	{
		if (n1 < 65536)
		{
			return n == n1;
		}
		// E.g. 0x20002 checks dataTable[2] and dataTable[3], 0x40004 checks dataTable[4..7]; a
		// plain 43 compares directly.
		for (int n2 = 0; n2 < n1 >> 16; n2++)
			if (dataTable[ (n1 & 0xffff) + n2 ] == n)
				return true;

		return false;
	}

	/**
	 * painted is cleared before repaint so waiters can spin until paint sets it; serviceRepaints
	 * blocks until the pending paint has run.
	 */
	public final void requestPaint()
	{
		painted = false;
		repaintPending = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws only when asked through requestPaint; repaints the system triggers on its own find
	 * repaintPending false and draw nothing.
	 */
	public final void paint( Graphics g )
	{
		lastFontId = -1;
		if (!repaintPending)
			return;
		repaintPending = false;
		graphics = g;
		paintFrame();
		painted = true;
	}

	/**
	 * Used during loads: forces one paint with loadingScreen set and yields until it has run. It
	 * returns at once if a requested paint has not run yet.
	 */
	public static final void waitForPaint()
	{
		if (!painted)
			return;
		repaintNeeded = false;
		loadingScreen = true;
		gameInstance.requestPaint();
		do
		{
			try
			{
				Thread.yield();
			} catch (Exception e)
			{
			}
		} while (!painted);
		loadingScreen = false;
	}

	/**
	 * Blocks the game thread on textCommand until the OK command fires and commandAction notifies
	 * it, then returns to the canvas with the typed text. waitingForText keeps hideNotify from
	 * opening the pause menu when the TextBox replaces the canvas.
	 */
	public static final String promptText( String title, String text, String label, int maxSize )
	{
		waitingForText = true;
		TextBox textbox = new TextBox( title, text, maxSize, TextField.ANY );
		textCommand = new Command( label, Command.OK, 0 );
		textbox.addCommand( textCommand );
		textbox.setCommandListener( gameInstance );
		MidletMain.display.setCurrent( textbox );
		try
		{
			synchronized (textCommand)
			{
				textCommand.wait();
			}
		} catch (InterruptedException e)
		{
			waitingForText = false;
			return "";
		}
		MidletMain.display.setCurrent( gameInstance );
		textCommand = null;
		waitingForText = false;
		resetKeys();
		return textbox.getString();
	}

	/**
	 * Runs once. initialized is set only after the first strings load, so tick does nothing during
	 * the earlier loads.
	 */
	public static final void initGame()
	{
		if (initialized)
			return;
		startTimer();
		loadOptions();
		tzOffset = -1;
		loadStrings( 1 );
		initialized = true;
		loadSoundGroup( 0 );
		resetMenuState();
		initGameData();
	}

	/**
	 * Game thread body; it ends when stopGame clears gameThread, which is checked between steps.
	 * Each pass waits while hidden, opens the pause menu if hideNotify asked, updates the clock,
	 * handles keys, then advances the game or the menus. A false result from updateGame sends play
	 * back to the menus; one from updateMenu starts or resumes the game.
	 */
	public final void run()
	{
		initialized = false;
		scoreSlot = -1;
		// painted starts true so the first waitForPaint is allowed to request a paint.
		painted = true;
		loadTables();
		initGame();
		inGame = false;
		gameActive = false;
		loadingScreen = false;
		repaintNeeded = false;
		showingLoading = false;
		hidden = false;
		pauseRequested = false;
		refreshMenu();
		resetKeys();
		while (true)
		{
			if (gameThread == null)
				return;
			idle = false;
			while (hidden)
			{
				try
				{
					Thread.sleep( 100L );
				} catch (Exception e)
				{
				}
				if (gameThread == null)
					return;
			}
			if (pauseRequested)
			{
				pauseRequested = false;
				pauseGame();
			}
			updateTimer();
			processKeys();
			if (gameThread == null)
				return;
			if (gameActive)
			{
				if (!updateGame())
				{
					if (gameThread == null)
						return;
					endGame();
					resetTimer();
					inGame = false;
					gameActive = false;
					repaintNeeded = false;
					refreshMenu();
					resetKeys();
				}
			} else
			if (!updateMenu())
			{
				if (gameThread == null)
					return;
				repaintNeeded = false;
				gameActive = true;
				// A new game starts only when none is in progress; otherwise the pause menu
				// closed, and the remembered panel text is wrapped again since the menus reuse the
				// shared line arrays.
				if (!inGame)
				{
					clearMenuText();
					resetTimer();
					inGame = true;
					startGame();
				} else
				if (pendingText != null)
					wrapText( pendingId, pendingText, pendingX, pendingY, false );
				resetKeys();
			}
			if (gameThread == null)
				return;
			// After asking for a paint it yields until the paint has run and one pass goes by with
			// no new key; keys set inputPending, so a burst of input stretches the wait.
			if (repaintNeeded)
			{
				gameInstance.requestPaint();
				do
				{
					inputPending = false;
					try
					{
						Thread.yield();
					} catch (Exception e)
					{
					}
				} while (!painted || inputPending);
				repaintNeeded = false;
			} else
			{
				if (gameThread == null)
					return;
				try
				{
					Thread.yield();
				} catch (Exception e)
				{
				}
			}
			// sleep while idle in the menu until a key is pressed
			if (!gameActive && idle && lastInputMs + 10000 < (int)System.currentTimeMillis())
			{
				synchronized (inputLock)
				{
					try
					{
						// Waits at most 10 s; keyPressed notifies inputLock to end it early.
						inputLock.wait( 10000L );
					} catch (Exception e)
					{
						lastInputMs = (int)System.currentTimeMillis();
					}
				}
			}
		}
	}

	/**
	 * Clearing gameThread ends run at its next check; sounds stop and options are saved.
	 */
	public static final void stopGame()
	{
		gameThread = null;
		stopAllSounds();
		saveOptions();
	}

	public static final void exitApp()
	{
		host.quit();
	}

	/**
	 * Game state is kept; refreshMenu opens the in-game menu because inGame is still true.
	 */
	public static final void pauseGame()
	{
		gameActive = false;
		refreshMenu();
	}

	/**
	 * Wakes promptText, which waits on the same Command object.
	 */
	public final void commandAction( Command command, Displayable displayable )
	{
		if (command == textCommand)
		{
			synchronized (textCommand)
			{
				textCommand.notifyAll();
			}
		}
	}

	/**
	 * Back to the title screen with one player and no queued menus.
	 */
	public static final void resetMenuState()
	{
		titleScreen = true;
		introPlayed = false;
		menuInited = false;
		pendingMenu = -1;
		pendingGameMenu = -1;
		textMode = false;
		playerCount = 1;
	}

	/**
	 * Rebuilds the menu after the title screen, a game end or a pause. menuDepth is reset, so
	 * pushMenu starts again at depth 0.
	 */
	public static final void refreshMenu()
	{
		if (titleScreen)
		{
			loadImageGroup( 4 );
			loadStrings( 8 );
			// Sound is switched off on the title screen; item 9's confirmation prompt opens if its
			// table entry asks for one, and handleCommand(9) switches sound back on.
			options[ 0 ] = 0;
			checkMenuItem( 9 );
			return;
		}
		// Rows that fit between y 78 and the soft-key line; e.g. with a 15-pixel font
		// (207-15-78)/15 = 7.
		visibleRows = ( 207 - fontHeight( 0 ) - 78) / fontHeight( 0 );
		finished = false;
		resetMenuDepth();
		// In a game: the queued pendingGameMenu if any, otherwise menu 2.
		if (inGame)
		{
			if (pendingGameMenu != -1)
			{
				pushMenu( pendingGameMenu );
				pendingGameMenu = -1;
			} else
			{
				pushMenu( 2 );
			}
			stopAllSounds();
			return;
		}
		loadStrings( 0 );
		// checkSaveExists runs once per menu session and shows item 0 when a saved game exists.
		if (!menuInited)
		{
			checkSaveExists();
			menuInited = true;
		}
		pushMenu( 0 );
		if (pendingMenu != -1)
		{
			pushMenu( pendingMenu );
			pendingMenu = -1;
		}
	}

	/**
	 * Frees string group 0 and the wrapped menu texts before a game starts; refreshMenu loads the
	 * group again later.
	 */
	public static final void clearMenuText()
	{
		clearStrings( 0 );
		bodyText = null;
		messageText = null;
	}

	/**
	 * Returns false only after a menu action set finished; run then starts or resumes the game.
	 * The title screen plays its intro once per visit.
	 */
	public static final boolean updateMenu()
	{
		if (titleScreen)
		{
			if (!introPlayed && !textMode)
			{
				initIntro();
				introPlayed = true;
			}
			repaintNeeded = true;
			return true;
		}
		if (finished)
			return false;
		// Keeps the cursor inside the visible window: scroll up to it, or down until it is the
		// last visible row.
		while (scrollOffset > menuCursor)
			scrollOffset--;
		while (scrollOffset + visibleRows <= menuCursor)
			scrollOffset++;
		if (menuType == 0)
			fontHeight( 0 );
		else
		if (menuType == 3)
		{
			while (nameScroll > nameCursor)
				nameScroll--;
			while (nameScroll + nameRows <= nameCursor)
				nameScroll++;
			fontHeight( 0 );
		}
		repaintNeeded = true;
		return true;
	}

	/**
	 * Items whose second field is 1 need confirmation. The first activation enters textMode with
	 * strings[35], the item's label put in for %1, and returns false; the confirmed activation
	 * comes back through command 13 while textMode is still set and returns true.
	 */
	public static final boolean checkMenuItem( int n )
	{
		short confirm = dataTable[ 387 + (n * 4 + 1) ];
		if (!textMode && confirm == 1)
		{
			textMode = true;
			selectedOption = n;
			messageText = replaceParam( strings[ 35 ], strings[ dataTable[ 387 + (n * 4 + 3) ] ], 1 );
			wrapText( 0, messageText, 154, 207 - fontHeight( 0 ) - 78, false );
			pageIndex = 0;
			return false;
		}
		return true;
	}

	/**
	 * The action is 1 select, 2 right/increase, 3 left/decrease. The item's type,
	 * dataTable[387+n*4], chooses the behaviour.
	 */
	public static final void activateItem( int n, int action )
	{
		short type = dataTable[ 387 + n * 4 ];
		short param = dataTable[ 387 + (n * 4 + 1) ];
		if (type == 1 && action == 1)
			pushMenu( param );
		// Type 4 flips options[param] between 0 and 1 and saves at once; switching option 0 off
		// also stops playback.
		if (type == 4 && action == 1)
		{
			options[ param ] = (byte)(1 - options[ param ]);
			saveOptions();
			if (param == 0)
				stopAllSounds();
		}
		// Type 5 is a slider: select uses adjustVolume's code 100 to toggle mute, and the side
		// keys step it.
		if (type == 5)
		{
			if (action == 1)
				adjustVolume( param, 100 );
			if (action == 2)
				adjustVolume( param, 1 );
			if (action == 3)
				adjustVolume( param, -1 );
			if (param == 0 && options[ param ] == 0)
				stopAllSounds();
			saveOptions();
		}
		// Types 2 and 3 run a command or an option only once checkMenuItem lets them through.
		if (type == 2 && action == 1 && checkMenuItem( n ))
			handleCommand( n );
		if (type == 3 && action == 1 && checkMenuItem( n ))
			handleOption( n );
	}

	/**
	 * Commands by item number: 10 leaves the menus, 5 exits, 12 goes back one menu, 13 confirms
	 * the pending item and 14 cancels it, 7 resets the score tables, 9 turns sound on at the saved
	 * volume, or at 64 if that was 0.
	 */
	public static final void handleCommand( int command )
	{
		if (command == 10)
			finished = true;
		if (command == 5)
			exitApp();
		if (command == 12)
			popMenu();
		if (command == 13)
		{
			activateItem( selectedOption, 1 );
			textMode = false;
		}
		if (command == 14)
			textMode = false;
		if (command == 7)
			resetScores();
		if (command == 9)
		{
			options[ 1 ] = savedVolume;
			if (options[ 1 ] == 0)
				options[ 1 ] = 64;
			options[ 0 ] = 1;
			applyVolume( options[ 1 ] );
		}
	}

	/**
	 * Menu key handling on the game thread. In textMode the confirm keys run item 13, key 43 runs
	 * item 14, and up and down page the message; on the title screen only the keys listed at
	 * dataTable[10..14] leave it.
	 */
	public static final void handleKeyInput( int i )
	{
		if (textMode)
		{
			if (keyMatches( i, 0x40004 ))
				activateItem( 13, 1 );
			if (keyMatches( i, 43 ))
				activateItem( 14, 1 );
			// pageIndex stays within 0..pageCount-1.
			if (keyMatches( i, 0x20000 ) && --pageIndex < 0)
				pageIndex = 0;
			if (keyMatches( i, 0x20002 ) && ++pageIndex >= pageCount - 1)
				pageIndex = pageCount - 1;
			return;
		}
		if (titleScreen)
		{
			if (keyMatches( i, 0x5000a ))
			{
				titleScreen = false;
				unloadImageGroup( 4 );
				clearStrings( 8 );
				refreshMenu();
				resetKeys();
			}
			return;
		}
		switch (menuType)
		{
			case 0:
			{
				int j = 0;
				if (keyMatches( i, 0x20000 ))
					j = -1;
				if (keyMatches( i, 0x20002 ))
					j = 1;
				// Moves the cursor with wrap-around and keeps moving while the item it lands on
				// has a non-zero flag, so such rows are skipped; the list must hold at least one
				// item with flag 0 for the loop to stop.
				while (j != 0)
				{
					blinkOn = true;
					blinkTimerMs = elapsedMs;
					menuCursor += j;
					if (menuCursor < 0)
						menuCursor = menuCount - 1;
					if (menuCursor >= menuCount)
						menuCursor = 0;
					if (dataTable[ 387 + (menuItems[ menuCursor ] * 4 + 2) ] == 0)
						j = 0;
				}

				int n = menuItems[ menuCursor ];
				// Confirm keys give action 1, the keys at dataTable[15..16] action 2 (increase)
				// and those at dataTable[17..18] action 3 (decrease).
				if (!keyMatches( i, 0x40004 ) && !keyMatches( i, 0x2000f ) && !keyMatches( i, 0x20011 ))
					break;
				int n1 = 1;
				if (!keyMatches( i, 0x40004 ))
				{
					if (keyMatches( i, 0x2000f ))
						n1 = 2;
					else
					if (keyMatches( i, 0x20011 ))
						n1 = 3;
				}
				activateItem( n, n1 );
				break;
			}

			// Text pages scroll by line, clamped to 0..maxScroll.
			case 1:
				if (keyMatches( i, 0x20002 ))
					textScroll++;
				if (keyMatches( i, 0x20000 ))
					textScroll--;
				if (textScroll > maxScroll)
					textScroll = maxScroll;
				if (textScroll < 0)
					textScroll = 0;
				break;

			case 2:
				if (keyMatches( i, 0x20000 ) || keyMatches( i, 0x20002 ))
				{
					blinkOn = true;
					blinkTimerMs = elapsedMs;
				}
				return;

			// Name screen: nameCursor -2 is the start row, -1 the player-count row and 0 upward
			// the names; up and down wrap through that order.
			case 3:
				if (nameMode == 1)
				{
					if (keyMatches( i, 43 ))
					{
						activateItem( 12, 1 );
						return;
					}
					if (keyMatches( i, 0x20000 ))
					{
						nameCursor--;
						if (nameCursor < -2)
							nameCursor = playerCount - 1;
						blinkOn = true;
						return;
					}
					if (keyMatches( i, 0x20002 ))
					{
						nameCursor++;
						if (nameCursor == playerCount)
							nameCursor = -2;
						blinkOn = true;
						return;
					}
					if (nameCursor == -1)
					{
						// The player count cycles through 1..maxPlayers in both directions.
						if (keyMatches( i, 0x20011 ))
						{
							if (--playerCount == 0)
								playerCount = maxPlayers;
							blinkOn = true;
						} else
						if (keyMatches( i, 0x2000f ) || keyMatches( i, 0x40004 ))
						{
							if (++playerCount > maxPlayers)
								playerCount = 1;
							blinkOn = true;
						}
						return;
					}
					if (keyMatches( i, 0x40004 ))
					{
						// Start: the names are saved as a count byte plus UTF strings in
						// "mrgdefnames" for the next visit, then the screen's item is activated.
						if (nameCursor == -2)
						{
							try
							{
								byteOut = new ByteArrayOutputStream();
								dataOut = new DataOutputStream( byteOut );
								dataOut.writeByte( playerCount );
								// Empty names become the default label plus a number, starting
								// from 1, both in the game and in the saved names.
								for (int n1 = 0; n1 < playerCount; n1++)
								{
									String name;
									if ((name = playerNames[ n1 ]).equals( "" ))
										name = new StringBuffer().append( strings[ 16 ] ).append( n1 + 1 ).toString();
									playerNames[ n1 ] = name;
									dataOut.writeUTF( name );
								}

								byte names[] = byteOut.toByteArray();
								byteOut = null;
								dataOut = null;
								writeRecord( "mrgdefnames", names );
							} catch (Exception e)
							{
							}
							activateItem( menuItems[ 0 ], 1 );
							return;
						}
						// Editing a name: a default name is cleared first so the TextBox opens
						// empty; at most 8 characters.
						if (nameCursor >= 0)
						{
							if (playerNames[ nameCursor ].startsWith( strings[ 16 ] ))
								playerNames[ nameCursor ] = "";
							playerNames[ nameCursor ] = promptText( strings[ 10 ], playerNames[ nameCursor ], strings[ 19 ], 8 );
						}
					}
				}
				return;

			default:
				break;
		}
		// Reached from list and text menus: key 43 at the top menu resumes the game (item 10) in a
		// game or exits (item 5) otherwise; deeper it goes back one level.
		if (keyMatches( i, 43 ))
		{
			if (menuDepth == 0)
			{
				if (inGame)
					activateItem( 10, 1 );
				else
					activateItem( 5, 1 );
				return;
			}
			activateItem( 12, 1 );
		}
	}

	/**
	 * -1 marks an empty stack; pushMenu increments before storing.
	 */
	public static final void resetMenuDepth()
	{
		menuDepth = -1;
	}

	/**
	 * Builds the current menu from its record: dataTable[369+n] gives record r, whose fields from
	 * dataTable[280+r] are type, title string and type-specific data.
	 */
	public static final void enterMenu()
	{
		int n = menuStack[ menuDepth ];
		short record = dataTable[ 369 + n ];
		menuType = dataTable[ 280 + record ];
		menuTitleId = dataTable[ 280 + (record + 1) ];
		menuCount = 0;
		scrollOffset = 0;
		if (menuType == 0)
		{
			// List menus: the third field is the item count and item numbers follow; -1 entries
			// and items flagged 2 are left out.
			for (int n1 = 3; n1 < dataTable[ 280 + (record + 2) ] + 3; n1++)
			{
				short item;
				if ((item = dataTable[ 280 + (record + n1) ]) != -1 && dataTable[ 387 + (item * 4 + 2) ] != 2)
				{
					menuItems[ menuCount ] = item;
					menuCount++;
				}
			}

		} else
		if (menuType == 1)
		{
			// Text menus: kind 1 shows a string (menu 3 appends strings[2] after a blank line),
			// kinds 2 and 3 build score texts for table id. The text is wrapped and the menu
			// counts as one item.
			short kind = dataTable[ 280 + (record + 2) ];
			short id = dataTable[ 280 + (record + 3) ];
			switch (kind)
			{
				case 1:
					bodyText = strings[ id ];
					if (n == 3)
						bodyText = new StringBuffer().append( bodyText ).append( "\n\n" ).append( strings[ 2 ] ).toString();
					break;

				case 2:
					if (id < 256)
						bodyText = scoreText( id );
					break;

				case 3:
					if (id < 256)
						bodyText = highScoreText( id );
					break;

				default:
					break;
			}
			wrapText( 0, bodyText, 154, 207 - fontHeight( 0 ) - 78, false );
			textScroll = 0;
			menuCount++;
		} else
		if (menuType == 3)
		{
			// Name menu: maximum players, the start item, and names read from "mrgdefnames", with
			// numbered defaults filling the rest up to 6.
			maxPlayers = dataTable[ 280 + (record + 2) ];
			menuItems[ menuCount ] = dataTable[ 280 + (record + 4) ];
			if (playerNames == null)
				playerNames = new String[ 6 ];
			nameCursor = -2;
			nameMode = 1;
			nameScroll = -2;
			nameRows = ( 207 - fontHeight( 0 ) - 78) / fontHeight( 0 );
			byte count = 0;
			byte names[];
			if ((names = readRecord( "mrgdefnames" )) != null)
			{
				try
				{
					byteIn = new ByteArrayInputStream( names );
					dataIn = new DataInputStream( byteIn );
					count = dataIn.readByte();
					for (int n2 = 0; n2 < count; n2++)
						playerNames[ n2 ] = dataIn.readUTF();

					byteIn = null;
					dataIn = null;
				} catch (Exception e)
				{
				}
			}
			for (int n3 = count; n3 < 6; n3++)
				playerNames[ n3 ] = new StringBuffer().append( strings[ 16 ] ).append( n3 + 1 ).toString();
		}
		handleEvent( n );
	}

	/**
	 * Saves the cursor of the menu being left so popMenu can restore it; menuStack holds 5 levels.
	 */
	public static final void pushMenu( int n )
	{
		if (menuDepth >= 0)
			menuPosStack[ menuDepth ] = menuCursor;
		menuDepth++;
		menuStack[ menuDepth ] = n;
		menuCursor = 0;
		enterMenu();
	}

	/**
	 * Re-enters the previous menu with its cursor restored.
	 */
	public static final void popMenu()
	{
		menuDepth--;
		menuCursor = menuPosStack[ menuDepth ];
		enterMenu();
	}

	/**
	 * Up and down triangles centred on x 88 in the soft-key row, each drawn twice one pixel apart.
	 */
	public static final void drawFrameArrows( boolean up, boolean down )
	{
		if (showingLoading)
			return;
		int n = 207 - fontHeight( 0 ) + (fontHeight( 0 ) >> 1);
		int n2 = fontHeight( 0 ) >> 1;
		graphics.setColor( 0 );
		if (up)
			fillTriangle( 88 - n2, n - 1, 88, n - n2 - 1, 88 + n2, n - 1 );
		if (down)
			fillTriangle( 88 - n2, n + 1, 88, n + n2 + 1, 88 + n2, n + 1 );
		n--;
		graphics.setColor( 0 );
		if (up)
			fillTriangle( 89 - n2, n - 1, 89, n - n2 - 1, 89 + n2, n - 1 );
		if (down)
			fillTriangle( 89 - n2, n + 1, 89, n + n2 + 1, 89 + n2, n + 1 );
	}

	/**
	 * Left and right triangles flanking x 88 in the soft-key row, each drawn twice one pixel
	 * apart.
	 */
	public static final void drawSideArrows( boolean left, boolean right )
	{
		if (showingLoading)
			return;
		int n = 207 - fontHeight( 0 ) + (fontHeight( 0 ) >> 1);
		int n2 = fontHeight( 0 ) >> 1;
		// Tip distance is the half height made odd, e.g. 6 becomes 7.
		int n4 = (n2 & 1) != 0 ? n2 : n2 + 1;
		graphics.setColor( 0 );
		if (left)
			fillTriangle( 87, n - n2, 88 - n4, n, 87, n + n2 );
		if (right)
			fillTriangle( 89, n - n2, 88 + n4, n, 89, n + n2 );
		n--;
		graphics.setColor( 0 );
		if (left)
			fillTriangle( 88, n - n2, 89 - n4, n, 88, n + n2 );
		if (right)
			fillTriangle( 90, n - n2, 89 + n4, n, 90, n + n2 );
	}

	/**
	 * Left label at x 2 with anchor 20 (LEFT|TOP), right label ending at x 174 with anchor 24
	 * (RIGHT|TOP); -1 omits a label.
	 */
	public static final void drawSoftKeys( int n, int n1 )
	{
		if (showingLoading)
			return;
		textColor = 0;
		graphics.setColor( 0xffffff );
		if (n != -1)
			drawText( 0, strings[ n ], 2, 207 - fontHeight( 0 ), 20 );
		if (n1 != -1)
			drawText( 0, strings[ n1 ], 174, 207 - fontHeight( 0 ), 24 );
	}

	/**
	 * The confirmation text is checked first, so it covers the title screen and menus.
	 */
	public static final void drawMenu()
	{
		setClipRect( 0, 0, 176, 208 );
		if (textMode)
		{
			drawHeader();
			textColor = 0;
			graphics.setColor( 0 );
			drawWrapped( 0, 11, 78, pageIndex * linesPerPage );
			drawFrameArrows( pageIndex > 0, pageIndex < pageCount - 1 );
			drawSoftKeys( 33, 34 );
			return;
		}
		if (titleScreen)
		{
			drawIntro();
			drawSoftKeys( 324, -1 );
			return;
		}
		// Only plain menu screens count as idle, letting run sleep after 10 s without input.
		idle = true;
		drawHeader();
		int n1 = 78;
		int n2 = -1;
		int n4;
		// Right soft key: 37 in submenus, 40 at the top of the in-game menu, 39 at the top of the
		// main menu.
		if (menuDepth > 0)
			n4 = 37;
		else
		if (inGame)
			n4 = 40;
		else
			n4 = 39;
		switch (menuType)
		{
			case 0:
				for (int n5 = scrollOffset; n5 < menuCount && n5 - scrollOffset < visibleRows; n5++)
				{
					int n6 = menuItems[ n5 ] * 4;
					short type = dataTable[ 387 + n6 ];
					short param = dataTable[ 387 + (n6 + 1) ];
					short itemFlag = dataTable[ 387 + (n6 + 2) ];
					short label = dataTable[ 387 + (n6 + 3) ];
					String text = strings[ label ];
					int n7 = 0;
					// Toggle items show their label with strings[41] when the option is 1 and
					// strings[42] otherwise.
					if (type == 4)
					{
						String prefix = new StringBuffer().append( text ).append( " : " ).toString();
						if (options[ param ] == 1)
							text = new StringBuffer().append( prefix ).append( strings[ 41 ] ).toString();
						else
							text = new StringBuffer().append( prefix ).append( strings[ 42 ] ).toString();
					}
					int n8 = 88;
					// Slider label and 44-pixel bar are centred together on x 88, and n8 centres
					// the label in its own width; e.g. a 60-pixel label gives barX =
					// 88-(104>>1)+60 = 96 and label centre 66.
					if (type == 5)
					{
						text = new StringBuffer().append( text ).append( " : " ).toString();
						int labelWidth;
						int barX;
						n8 = (barX = 88 - ((labelWidth = textWidth( 0, text )) + volumeWidth( param ) >> 1) + labelWidth) - (labelWidth >> 1);
						// Slider 0 shows options[1], the volume.
						if (param == 0)
							drawVolumeBar( barX, n1, volumeWidth( 1 ), fontHeight( 0 ), options[ 1 ], 1 );
						else
							drawVolumeBar( barX, n1, volumeWidth( param ), fontHeight( 0 ), options[ param ], param );
						if (n5 == menuCursor)
							drawSideArrows( true, true );
					}
					// Items flagged 1 draw in colour 0 and never highlight; the cursor row is
					// highlighted and picks the left soft key, 36, or 38 for toggles and sliders.
					if (itemFlag == 1)
						n7 = 0;
					else
					if (n5 == menuCursor)
					{
						n7 = 15532172;
						if (type != 4 && type != 5)
							n2 = 36;
						else
							n2 = 38;
					}
					textColor = 0;
					graphics.setColor( n7 );
					drawText( 0, text, n8, n1, 17 );
					n1 += fontHeight( 0 );
				}

				drawFrameArrows( scrollOffset > 0, scrollOffset < menuCount - visibleRows );
				drawSoftKeys( n2, n4 );
				return;

			case 1:
				graphics.setColor( 0 );
				drawWrapped( 0, 11, 78, textScroll );
				drawFrameArrows( textScroll > 0, textScroll < maxScroll );
				drawSoftKeys( -1, n4 );
				break;

			case 3:
			{
				int n10 = 78;
				int n11 = nameScroll;
				// Rows -2 (start) and -1 (player count) are drawn only when scrolled to the top;
				// names fill the rest, with '--------' for slots beyond the player count.
				if (nameScroll == -2)
				{
					if (nameCursor == -2)
						graphics.setColor( 15532172 );
					else
						graphics.setColor( 0 );
					drawText( 0, strings[ dataTable[ 387 + (menuItems[ 0 ] * 4 + 3) ] ], 88, 78, 17 );
					n10 = 78 + fontHeight( 0 );
					n11++;
				}
				if (nameScroll <= -1)
				{
					if (nameCursor == -1)
						graphics.setColor( 15532172 );
					else
						graphics.setColor( 0 );
					drawText( 0, replaceParam( strings[ 9 ], new StringBuffer().append( playerCount ).toString(), 1 ), 88, n10, 17 );
					n10 += fontHeight( 0 );
					n11++;
				}
				if (n11 < 0)
					n11 = 0;
				int n12 = nameScroll + nameRows;
				for (; n11 < maxPlayers && n11 < n12 && n10 < 207 - fontHeight( 0 ); n10 += fontHeight( 0 ), n11++)
				{
					String name = n11 < playerCount ? playerNames[ n11 ] : null;
					if (nameMode == 2 && n11 == nameCursor)
						name = new StringBuffer().append( name ).append( '_' ).toString();
					else
					if (name == null)
						name = "--------";
					if (n11 == nameCursor)
						graphics.setColor( 15532172 );
					else
						graphics.setColor( 0 );
					drawText( 0, name, 88, n10, 17 );
				}

				int n13 = 19;
				if (nameMode == 1)
					n13 = nameCursor == -2 ? 36 : 38;
				int n14 = nameMode == 1 ? 37 : 20;
				drawFrameArrows( true, true );
				drawSoftKeys( n13, n14 );
				return;
			}

			default:
				break;
		}
	}

	/**
	 * Only slider 0, the volume, is handled. It moves in steps of 8 within 0..64 and wraps, so
	 * 64+8 gives 0 and 0-8 gives 64; code 100 toggles between 0 and 64. Sound is on exactly when
	 * the volume is non-zero.
	 */
	public static final void adjustVolume( int soundIndex, int volumeDelta )
	{
		if (soundIndex == 0)
		{
			if (volumeDelta == 100)
			{
				if (options[ 1 ] > 0)
					options[ 1 ] = 0;
				else
					options[ 1 ] = 64;
			} else
			if (volumeDelta > 0)
			{
				if ((options[ 1 ] += 8) > 64)
					options[ 1 ] = 0;
			} else
			if ((options[ 1 ] -= 8) < 0)
				options[ 1 ] = 64;
			if (options[ 1 ] == 0)
				options[ 0 ] = 0;
			else
				options[ 0 ] = 1;
			applyVolume( options[ 1 ] );
		}
	}

	/**
	 * Every slider bar is 44 pixels wide.
	 */
	public static final int volumeWidth( int n )
	{
		return 44;
	}

	/**
	 * Eight segments across n2 pixels with widths in 8-bit fixed point; segment k is lit when
	 * n4*8>>6 exceeds k, so volume 32 lights four. For 44 pixels each segment is 5 wide with a
	 * one-pixel gap.
	 */
	public static final void drawVolumeBar( int n, int n1, int n2, int n3, int n4, int n5 )
	{
		int n6 = (n2 << 8) / 8;
		for (int n7 = 0; n7 < 8; n7++)
		{
			if (n4 * 8 >> 6 > n7)
				graphics.setColor( -1 );
			else
				graphics.setColor( 1717986918 );
			graphics.fillRect( n + n7 * (n6 >> 8), n1 + 1, (n6 >> 8) - 1, n3 - 2 );
		}
	}

	/**
	 * Inserts score n1 into table n's ten rows, kept highest first, then saves; returns the row,
	 * or -1 when nothing changed. Layout: scores[0-9] values, [10-19] ranks, [20-29] n2, [30-39]
	 * seconds since 1970, [40-49] entry id n3; scoreNames[0-9] names and [10-19] s1.
	 */
	public static final int addScore( int n, String s, int n1, int n2, int n3, String s1 )
	{
		if (scoreSlot != n || scores == null)
			loadScores( n );
		int n4 = -1;
		int n5 = 0;
		while (n5 < 10)
		{
			// An equal score does not displace an earlier row, so a tie ranks below it.
			if (n1 <= scores[ n5 ])
			{
				n5++;
				continue;
			}
			if (n3 == 0)
			{
				// Id 0: rows from the new position to 8 move down one in all five int columns and
				// both name columns, and row 9 drops off.
				for (int n6 = 8; n6 >= n5; n6--)
				{
					for (int n7 = 0; n7 < 5; n7++)
						scores[ n6 + 1 + 10 * n7 ] = scores[ n6 + 10 * n7 ];

					for (int n8 = 0; n8 < 2; n8++)
						scoreNames[ n6 + 1 + 10 * n8 ] = scoreNames[ n6 + 10 * n8 ];
				}

			} else
			{
				// Non-zero id: a row with the same id is replaced rather than duplicated. If that
				// row is above the new position nothing changes and -1 is returned; if below, only
				// the rows in between move down.
				int n9 = -1;
				for (int n10 = 0; n10 < 10; n10++)
					if (scores[ n10 + 40 ] == n3)
						n9 = n10;

				if (n9 == -1)
				{
					for (int n11 = 8; n11 >= n5; n11--)
					{
						for (int n12 = 0; n12 < 5; n12++)
							scores[ n11 + 1 + 10 * n12 ] = scores[ n11 + 10 * n12 ];

						for (int n13 = 0; n13 < 2; n13++)
							scoreNames[ n11 + 1 + 10 * n13 ] = scoreNames[ n11 + 10 * n13 ];
					}

				} else
				{
					if (n9 < n5)
						break;
					if (n9 > n5)
					{
						for (int n14 = n9 - 1; n14 >= n5; n14--)
						{
							for (int n15 = 0; n15 < 5; n15++)
								scores[ n14 + 1 + 10 * n15 ] = scores[ n14 + 10 * n15 ];

							for (int n16 = 0; n16 < 2; n16++)
								scoreNames[ n14 + 1 + 10 * n16 ] = scoreNames[ n14 + 10 * n16 ];
						}
					}
				}
			}
			// A null name becomes the current local date and time formatted with strings[32]; the
			// zone offset is looked up once and cached in tzOffset.
			if (s == null)
			{
				int n17;
				setDateFromSeconds( n17 = (int)(System.currentTimeMillis() / 1000L) );
				if (tzOffset == -1)
					tzOffset = TimeZone.getDefault().getOffset( 1, yearValue, monthValue - 1, dayValue, 1, secondOfDay * 1000 ) / 1000;
				setDateFromSeconds( n17 + tzOffset );
				s = formatDate( strings[ 32 ] );
			}
			scores[ n5 ] = n1;
			scores[ n5 + 10 ] = n5;
			scores[ n5 + 20 ] = n2;
			scores[ n5 + 30 ] = (int)(System.currentTimeMillis() / 1000L);
			scores[ n5 + 40 ] = n3;
			scoreNames[ n5 ] = s;
			scoreNames[ n5 + 10 ] = s1 == null ? "" : s1;
			n4 = n5;
			break;
		}
		if (n4 < 0)
			return -1;
		int n18 = 1;
		int n19 = -1;
		// Ranks are renumbered 1..10; a row with a non-zero id that ties the previous score shares
		// that row's rank.
		for (int n20 = 0; n20 < 10; n20++)
		{
			if (scores[ n20 ] == n19 && scores[ n20 + 40 ] != 0)
			{
				scores[ n20 + 10 ] = n18;
			} else
			{
				scores[ n20 + 10 ] = n20 + 1;
				n18 = n20 + 1;
				n19 = scores[ n20 ];
			}
		}

		saveScores();
		return n4;
	}

	/**
	 * Loads table n from store "420<n>": 50 ints then 20 UTF strings. A missing store is filled
	 * with defaults, saved, and returns false; once a record exists this returns true even if
	 * reading stopped part-way.
	 */
	public static final boolean loadScores( int n )
	{
		if (scores == null)
		{
			scores = new int[ 50 ];
			scoreNames = new String[ 20 ];
		}
		scoreSlot = n;
		byte data[];
		if ((data = readRecord( new StringBuffer( "420" ).append( scoreSlot ).toString() )) != null)
		{
			try
			{
				byteIn = new ByteArrayInputStream( data );
				dataIn = new DataInputStream( byteIn );
				for (int i = 0; i < scores.length; i++)
					scores[ i ] = dataIn.readInt();

				for (int j = 0; j < scoreNames.length; j++)
					scoreNames[ j ] = dataIn.readUTF();

				byteIn = null;
				dataIn = null;
				return true;
			} catch (Exception e)
			{
			}
			return true;
		}
		defaultScores( n );
		return false;
	}

	/**
	 * Writes the arrays to the store of scoreSlot, the table last loaded; nothing is written
	 * before any table was loaded.
	 */
	public static final boolean saveScores()
	{
		if (scoreSlot < 0)
			return false;
		try
		{
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( byteOut );
			for (int n = 0; n < scores.length; n++)
				dataOut.writeInt( scores[ n ] );

			for (int n1 = 0; n1 < scoreNames.length; n1++)
				dataOut.writeUTF( scoreNames[ n1 ] );

			byte data[] = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			return writeRecord( new StringBuffer( "420" ).append( scoreSlot ).toString(), data );
		} catch (Exception e)
		{
		}
		return false;
	}

	public static final void resetScores()
	{
		int n = scoreSlot;
		// Each defaultScores call sets scoreSlot and saves that table.
		for (int n1 = 0; n1 < 2; n1++)
			defaultScores( n1 );

		// The arrays hold the last table reset, so the table that was open is read back.
		if (n >= 0)
			loadScores( n );
	}

	/**
	 * Defaults: ranks 1..10, values from defaultScore (table 0 row 0 is 80, table 1 row 0 is
	 * 100000), names from defaultName, id 0, time now.
	 */
	public static final void defaultScores( int n )
	{
		if (scores == null)
		{
			scores = new int[ 50 ];
			scoreNames = new String[ 20 ];
		}
		scoreSlot = n;
		for (int n1 = 0; n1 < 10; n1++)
		{
			scores[ n1 + 10 ] = n1 + 1;
			scores[ n1 ] = defaultScore( n, n1 );
			scores[ n1 + 20 ] = defaultScoreExtra( n, n1 );
			scoreNames[ n1 ] = defaultName( n, n1 );
			scores[ n1 + 40 ] = 0;
			scores[ n1 + 30 ] = (int)(System.currentTimeMillis() / 1000L);
			scoreNames[ n1 + 10 ] = "";
		}

		saveScores();
	}

	public static final String scoreText( int n )
	{
		if (scoreSlot != n)
			loadScores( n );
		StringBuffer stringbuffer = new StringBuffer();
		for (int n1 = 0; n1 < 10; n1++)
		{
			stringbuffer.append( '\u0014' );
			stringbuffer.append( scores[ n1 + 10 ] );
			stringbuffer.append( ' ' );
			stringbuffer.append( scoreNames[ n1 ] );
			stringbuffer.append( '\u0015' );
			stringbuffer.append( scores[ n1 ] );
		}

		return stringbuffer.toString();
	}

	// splits text into lines; \u0014, \u0015 and \u0016 switch alignment, \u0015 after \u0014 starts a right-hand value
	public static final void wrapText( int n, String s, int n1, int n2, boolean remember )
	{
		// remember saves the arguments so that the text can be wrapped again when the game
		// resumes after the pause menu.
		if (remember)
		{
			pendingId = n;
			pendingText = s;
			pendingX = n1;
			pendingY = n2;
		}
		int i4 = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int align = 17;
		// Output is limited to 100 lines, the size of the line arrays.
		for (int l2 = 0; l2 < 100; l2++)
		{
			lineText[ l2 ] = null;
			lineValue[ l2 ] = null;
		}

		System.gc();
		wrapWidth = n1;
		// Lines per page from the given height; e.g. 116 pixels with a 15-pixel font gives 7.
		linesPerPage = n2 / fontHeight( n );
		if (linesPerPage < 1)
			linesPerPage = 1;
		lineCount = 0;
		String label = null;
		int valueStart = -1;
		boolean hasText = false;
		highlightIndex = -1;
		int paragraph = 0;
		lineColor = new byte[ 100 ];
		int lastTick = (int)System.currentTimeMillis();
		wrapReady = false;
		for (; i4 < s.length(); i4++)
		{
			// Outside a game, long wraps refresh the loading box every 250 ms.
			if (!inGame && (int)(System.currentTimeMillis() - lastTick) > 250)
			{
				requestLoading();
				lastTick = (int)System.currentTimeMillis();
			}
			boolean breakLine = true;
			boolean splitWord = false;
			int lineEnd = i4;
			int newAlign = -1;
			char c1;
			// A newline ends the line and starts a new paragraph number; lineColor records each
			// line's paragraph, which drawWrapped compares with highlightIndex to colour one
			// answer.
			if ((c1 = s.charAt( i4 )) == '\n')
			{
				paragraph++;
			} else
			if (c1 == '\u0014')
				newAlign = 20;
			else
			if (c1 == '\u0016')
				newAlign = 17;
			else
			if (c1 == '\u0015')
			{
				if (align == 20 && valueStart < 0)
				{
					label = s.substring( lineStart + 1, i4 );
					valueStart = i4;
					breakLine = false;
					c1 = ' ';
				} else
				{
					newAlign = 24;
				}
			} else
			{
				hasText = true;
				breakLine = false;
			}
			// Alignment codes at the start of a line only set the alignment and are skipped.
			if (!hasText && newAlign != -1)
			{
				align = newAlign;
				breakLine = false;
				newAlign = -1;
				lineStart++;
			} else
			if (!breakLine)
			{
				// When the text from lineStart+1 through this character reaches wrapWidth: a label
				// line is split at its value, which moves right-aligned to the next line;
				// otherwise the break is at the last space, or one character back mid-word when
				// there is none.
				if (textWidth( n, s.substring( lineStart + 1, i4 + 1 ) ) >= wrapWidth)
				{
					breakLine = true;
					if (valueStart >= 0)
					{
						lineEnd = valueStart;
						valueStart = -1;
						newAlign = 24;
					} else
					if (lastSpace != -1)
						lineEnd = lastSpace;
					else
					{
						lineEnd = i4 - 1;
						splitWord = true;
					}
				}
			}
			if (c1 == ' ')
				lastSpace = i4;
			if (!breakLine && i4 == s.length() - 1)
			{
				breakLine = true;
				lineEnd = s.length();
			}
			if (breakLine)
			{
				// Label/value lines get flag -65535 and both parts; others their alignment.
				if (valueStart >= 0)
				{
					lineText[ lineCount ] = label;
					lineValue[ lineCount ] = s.substring( valueStart + 1, lineEnd );
					lineFlags[ lineCount ] = -65535;
					valueStart = -1;
				} else
				{
					lineText[ lineCount ] = s.substring( lineStart + 1, lineEnd );
					lineFlags[ lineCount ] = align;
				}
				// Scanning resumes at lineEnd, and the loop's i4++ then skips the break character.
				// A mid-word split moves lineStart back one so the split character opens the next
				// line and none is lost.
				lineStart = lineEnd;
				i4 = lineEnd;
				if (splitWord)
					lineStart--;
				lineCount++;
				lastSpace = -1;
				hasText = false;
				if (newAlign != -1)
					align = newAlign;
				lineColor[ lineCount ] = (byte)paragraph;
			}
		}

		// pageCount is lineCount/linesPerPage rounded up, e.g. 17 lines at 7 per page give 3 pages
		// and maxScroll 10; for short texts maxScroll is negative, which the scroll clamps treat
		// as 0.
		pageCount = 0;
		while (pageCount * linesPerPage < lineCount)
			pageCount++;
		maxScroll = lineCount - linesPerPage;
		wrapReady = true;
		System.gc();
	}

	/**
	 * Draws up to linesPerPage lines from line n3 down from y n2. x starts at n1 and moves to the
	 * centre or right edge of wrapWidth for HCENTER or RIGHT; label/value lines put the value
	 * right-aligned at n1+wrapWidth, and lines of the highlighted paragraph use highlightColor.
	 */
	public static final void drawWrapped( int n, int n1, int n2, int n3 )
	{
		if (!wrapReady)
			return;
		int n4 = n3;
		int n6 = graphics.getColor();
		while (n4 < n3 + linesPerPage && n4 < lineCount)
		{
			if (n4 >= 0 && n4 < 100)
			{
				int n7 = lineFlags[ n4 ];
				int n8 = n1;
				boolean hasValue = false;
				if (n7 == -65535)
				{
					n7 = 20;
					hasValue = true;
				}
				if ((n7 & 1) != 0)
					n8 = n1 + (wrapWidth >> 1);
				if ((n7 & 8) != 0)
					n8 = n1 + wrapWidth;
				if (lineColor[ n4 ] == highlightIndex)
					graphics.setColor( highlightColor );
				else
					graphics.setColor( n6 );
				drawText( n, lineText[ n4 ], n8, n2, n7 );
				if (hasValue)
					drawText( n, lineValue[ n4 ], n8 + wrapWidth, n2, 24 );
				n2 += fontHeight( n );
			}
			n4++;
		}
		graphics.setColor( n6 );
	}

	// converts seconds since 1970 into a calendar date
	public static final void setDateFromSeconds( int n )
	{
		// Days are counted in a calendar whose years begin on 1 March, so a leap day ends its
		// year; years are 1461/4 days and months follow 153 days per 5 months. Worked for n = 0:
		// day 719483, year 1969 with day 306, month index 10, day 1; index 10 rolls into the next
		// year, giving 1970-01-01.
		dayValue = n / 86400 + 718812 + 730 - 28 - 31;
		secondOfDay = n % 86400;
		yearValue = (dayValue * 4 + 3) / 1461;
		dayValue -= yearValue * 1461 / 4;
		monthValue = (dayValue * 5 + 2) / 153;
		dayValue += 1 - (monthValue * 153 + 2) / 5;
		int n1 = monthValue / 10;
		monthValue += 3 - 12 * n1;
		yearValue += n1;
	}

	/**
	 * Replaces %n with the plain number, with no padding: month 3 gives "3".
	 */
	public static final void setDateField( int n, int n1, int n2 )
	{
		String s = new StringBuffer().append( n1 ).toString();
		dateBuffer = replaceParam( dateBuffer, s, n );
	}

	/**
	 * Fields %1..%6 are year, month, day, hour, minute and second.
	 */
	public static final String formatDate( String s )
	{
		dateBuffer = s;
		setDateField( 1, yearValue, 4 );
		setDateField( 2, monthValue, 2 );
		setDateField( 3, dayValue, 2 );
		setDateField( 4, secondOfDay / 3600, 2 );
		setDateField( 5, secondOfDay / 60 % 60, 2 );
		setDateField( 6, secondOfDay % 60, 2 );
		return dateBuffer;
	}

	public static final int absValue( int n )
	{
		if (n < 0)
			return -n;
		return n;
	}

	/**
	 * The generator is created on first use.
	 */
	public static final int randomNonNegative()
	{
		if (random == null)
			random = new Random();
		return absValue( random.nextInt() );
	}

	/**
	 * For the candidate at pathIndex: selectedSlot comes from the square's first field (position 0
	 * forces 6 and position 9 forces 7), the camera pans to the square, and the move preview is
	 * rebuilt.
	 */
	public static final void updatePlayerAnim()
	{
		selectedSlot = boardSquares[ pathData[ pathIndex * 2 ] * 12 * 3 + pathData[ pathIndex * 2 + 1 ] * 3 ];
		if (pathData[ pathIndex * 2 + 1 ] == 0)
			selectedSlot = 6;
		else
		if (pathData[ pathIndex * 2 + 1 ] == 9)
			selectedSlot = 7;
		setCameraTarget( boardSquares[ pathData[ pathIndex * 2 ] * 12 * 3 + pathData[ pathIndex * 2 + 1 ] * 3 + 1 ], boardSquares[ pathData[ pathIndex * 2 ] * 12 * 3 + pathData[ pathIndex * 2 + 1 ] * 3 + 2 ] );
		computePath();
	}

	/**
	 * Walks the move step by step from the player's square toward pathData entry pathIndex and
	 * stores each square reached in moveQueue (sector at k, position at k+6) for drawMoveDots.
	 * Squares are sector 0-5 and position 0-11: 0 is shared, 1-5 run along a sector, and 6-11 form
	 * a ring where passing 11 moves to position 6 of the next sector.
	 */
	public static final void computePath()
	{
		int n = playerData[ currentPlayer * 4 + 1 ];
		int n1 = playerData[ currentPlayer * 4 + 2 ];
		int n2 = pathData[ pathIndex * 2 ];
		int n3 = pathData[ pathIndex * 2 + 1 ];
		// Entries from buildPath's second pass stand for position 9 of the sector mapDirection
		// gives back.
		if (pathIndex >= pathCount - specialCount)
		{
			n3 = 9;
			n2 = mapDirection( n2 );
		}
		boolean backwards = false;
		// Ring direction: toward lower sector numbers is backwards, with 5 to 0 counted forward
		// and 0 to 5 backward.
		if (n2 == 5 && n == 0)
			backwards = true;
		else
		if (n2 < n)
			backwards = true;
		if (n == 5 && n2 == 0)
			backwards = false;
		for (int n4 = 0; n4 < moveSteps; n4++)
		{
			// Different sector: from 0 step onto the target sector; on a sector move inward when
			// the target is too, outward otherwise; on the ring go round in the chosen direction.
			// Same sector: step toward the target position.
			if (n != n2)
			{
				if (n1 == 0)
				{
					n = n2;
					n1 = 1;
				} else
				if (n1 < 6 && n3 < 6)
				{
					if (n1 > 0)
						n1--;
				} else
				if (n1 < 6)
				{
					n1++;
				} else
				if (backwards)
				{
					if (--n1 < 6)
					{
						n1 = 11;
						if (--n < 0)
							n = 5;
					}
				} else
				if (++n1 > 11)
				{
					n1 = 6;
					if (++n > 5)
						n = 0;
				}
			} else
			if (n3 > n1)
			{
				n1++;
			} else
			{
				n1--;
			}
			moveQueue[ n4 ] = n;
			moveQueue[ n4 + 6 ] = n1;
		}
	}

	/**
	 * Sets up the slide: start at the player's current square and target the chosen candidate,
	 * using the same position-9 mapping as computePath; interpolatePosition moves between them.
	 */
	public static final void loadTargetFrame()
	{
		int n = pathData[ pathIndex * 2 ];
		int n1 = pathData[ pathIndex * 2 + 1 ];
		if (pathIndex >= pathCount - specialCount)
		{
			n1 = 9;
			n = mapDirection( n );
		}
		animX = boardSquares[ playerData[ currentPlayer * 4 + 1 ] * 12 * 3 + playerData[ currentPlayer * 4 + 2 ] * 3 + 1 ];
		animY = boardSquares[ playerData[ currentPlayer * 4 + 1 ] * 12 * 3 + playerData[ currentPlayer * 4 + 2 ] * 3 + 2 ];
		startX = animX;
		startY = animY;
		targetX = boardSquares[ n * 12 * 3 + n1 * 3 + 1 ];
		targetY = boardSquares[ n * 12 * 3 + n1 * 3 + 2 ];
	}

	/**
	 * Linear over 100 ms per step; e.g. with 3 steps the slide takes 300 ms, and 150 ms in the
	 * piece is halfway.
	 */
	public static final void interpolatePosition()
	{
		animX = startX + (int)(gameTimeMs - stateStartMs) * (targetX - startX) / (100 * moveSteps);
		animY = startY + (int)(gameTimeMs - stateStartMs) * (targetY - startY) / (100 * moveSteps);
	}

	/**
	 * Sector -1 wraps to 5 and 6 to 0; pathData holds up to 10 entries.
	 */
	public static final void addPathPoint( int n, int n1 )
	{
		if (n < 0)
			n = 5;
		if (n > 5)
			n = 0;
		pathData[ pathCount * 2 ] = n;
		pathData[ pathCount * 2 + 1 ] = n1;
		pathCount++;
	}

	/**
	 * Lists the squares moveSteps away from the player's square as pathData entries for the choice
	 * in state 5. E.g. sector 2 position 3 with a roll of 5: inward gives position 2 on the five
	 * other sectors; outward 3+5 = 8 gives (2,8) and, turning the other way round the ring,
	 * (1,10).
	 */
	public static final void buildPath()
	{
		pathCount = 0;
		int n = playerData[ currentPlayer * 4 + 1 ];
		int n1 = playerData[ currentPlayer * 4 + 2 ];
		int n2 = moveSteps + n1;
		if (n1 == 0)
		{
			for (int n4 = 0; n4 < 6; n4++)
				addPathPoint( n4, moveSteps );

		} else
		if (n1 < 6)
		{
			if (moveSteps > n1)
			{
				for (int n5 = 0; n5 < 6; n5++)
					if (n5 != n)
						addPathPoint( n5, moveSteps - n1 );

			} else
			{
				addPathPoint( n, n1 - moveSteps );
			}
			if (moveSteps + n1 > 6)
			{
				addPathPoint( n, n2 );
				addPathPoint( n - 1, 12 - (n2 - 6) );
			} else
			{
				addPathPoint( n, n2 );
			}
		} else
		{
			int n8 = 6 - (n1 - moveSteps);
			int n3 = n2 - 12;
			if (n8 > 0)
				addPathPoint( n - 1, 12 - n8 );
			addPathPoint( n, n1 - moveSteps );
			if (n3 < 0)
				addPathPoint( n, 12 + n3 );
			else
			if (n3 == 0)
				addPathPoint( n + 1, 6 );
			else
			{
				addPathPoint( n + 1, 6 + n3 );
				addPathPoint( n + 1, 6 - n3 );
			}
		}
		// Second pass: every entry at position 9 gets a companion (sector s-2 mod 6, position 6)
		// counted in specialCount. They sit at the end of pathData, where computePath and
		// loadTargetFrame turn them back into position 9.
		specialCount = 0;
		for (int n9 = 0; n9 < pathCount; n9++)
		{
			if (pathData[ n9 * 2 + 1 ] == 9)
			{
				switch (pathData[ n9 * 2 ])
				{
					case 0:
						addPathPoint( 4, 6 );
						break;

					case 1:
						addPathPoint( 5, 6 );
						break;

					case 2:
						addPathPoint( 0, 6 );
						break;

					case 3:
						addPathPoint( 1, 6 );
						break;

					case 4:
						addPathPoint( 2, 6 );
						break;

					case 5:
						addPathPoint( 3, 6 );
						break;

					default:
						break;
				}
				specialCount++;
			}
		}
	}

	/**
	 * Adds 2 modulo 6, undoing buildPath's mapping; 4, and any value outside 0-5, gives 0.
	 */
	public static final int mapDirection( int i )
	{
		switch (i)
		{
			case 0:
				return 2;

			case 1:
				return 3;

			case 2:
				return 4;

			case 3:
				return 5;

			case 5:
				return 1;
		}
		return 0;
	}

	/**
	 * Moves the path cursor to another candidate in the pressed direction (only the signs of n for
	 * x and n1 for y matter). Candidates strictly on that side are collected; the nearest whose
	 * other-axis offset is under 80% of its main-axis offset wins, otherwise the nearest by x+y
	 * distance. Nothing changes if no candidate lies that way.
	 */
	public static final void findNearbyTile( int n, int n1 )
	{
		int c[] = new int[ 10 ];
		for (int n6 = 1; n6 < 10; n6++)
			c[ n6 ] = n6;

		int n3 = camX + boardSquares[ pathData[ pathIndex * 2 ] * 12 * 3 + pathData[ pathIndex * 2 + 1 ] * 3 + 1 ];
		int n4 = camY + boardSquares[ pathData[ pathIndex * 2 ] * 12 * 3 + pathData[ pathIndex * 2 + 1 ] * 3 + 2 ];
		int n2 = 0;
		for (int n5 = 0; n5 < pathCount; n5++)
		{
			if (n5 == pathIndex)
				continue;
			if (n != 0)
			{
				int n7 = camX + boardSquares[ pathData[ n5 * 2 ] * 12 * 3 + pathData[ n5 * 2 + 1 ] * 3 + 1 ];
				if (n < 0 && n7 < n3)
					c[ n2++ ] = n5;
				else
				if (n > 0 && n7 > n3)
					c[ n2++ ] = n5;
			} else
			{
				int n8 = camY + boardSquares[ pathData[ n5 * 2 ] * 12 * 3 + pathData[ n5 * 2 + 1 ] * 3 + 2 ];
				if (n1 < 0 && n8 < n4)
					c[ n2++ ] = n5;
				else
				if (n1 > 0 && n8 > n4)
					c[ n2++ ] = n5;
			}
		}

		if (n2 == 0)
			return;
		int n9 = 10000;
		for (int n10 = 0; n10 < n2; n10++)
		{
			int n11 = camX + boardSquares[ pathData[ c[ n10 ] * 2 ] * 12 * 3 + pathData[ c[ n10 ] * 2 + 1 ] * 3 + 1 ];
			int n12 = camY + boardSquares[ pathData[ c[ n10 ] * 2 ] * 12 * 3 + pathData[ c[ n10 ] * 2 + 1 ] * 3 + 2 ];
			int n13 = absValue( n11 - n3 );
			int n14 = absValue( n12 - n4 );
			if (n != 0 && 8 * n13 / 10 > n14 && n13 < n9)
			{
				n9 = n13;
				pathIndex = c[ n10 ];
			}
			if (n1 != 0 && 8 * n14 / 10 > n13 && n14 < n9)
			{
				n9 = n14;
				pathIndex = c[ n10 ];
			}
		}

		if (n9 == 10000)
		{
			for (int n15 = 0; n15 < n2; n15++)
			{
				int n16 = camX + boardSquares[ pathData[ c[ n15 ] * 2 ] * 12 * 3 + pathData[ c[ n15 ] * 2 + 1 ] * 3 + 1 ];
				int n17 = camY + boardSquares[ pathData[ c[ n15 ] * 2 ] * 12 * 3 + pathData[ c[ n15 ] * 2 + 1 ] * 3 + 2 ];
				int n18;
				if ((n18 = absValue( n16 - n3 ) + absValue( n17 - n4 )) < n9)
				{
					n9 = n18;
					pathIndex = c[ n15 ];
				}
			}
		}
	}

	/**
	 * In-game key handling. Only one key per frame is acted on: the queue is cleared and keyLock
	 * stays set until the next updateGame.
	 */
	public static final void handleGameKey( int n )
	{
		resetKeys();
		if (keyLock)
			return;
		keyLock = true;
		// Key 43 opens the pause menu, except on question screens 9 and 16, where it first shows
		// the question again.
		if (keyMatches( n, 43 ) && (state != 9 && state != 16 || skipRequested))
		{
			pauseGame();
			return;
		}
		// Confirm keys are ignored for 400 ms of game time after the change to states 8 or 9 was
		// requested.
		if ((state == 9 || state == 8) && keyMatches( n, 0x30015 ) && stateEnterMs + 400L > gameTimeMs)
			return;
		switch (state)
		{
			case 1:
			case 8:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
				// Panel screens: the keys at dataTable[24..25] and [26..27] page the panel text;
				// in state 18 confirm moves on to the next player or the end.
				if (keyMatches( n, 0x20018 ) && panelPage > 0)
					panelPage--;
				if (keyMatches( n, 0x2001a ) && panelPage < pageCount - 1)
					panelPage++;
				if (state == 18)
				{
					if (keyMatches( n, 0x30015 ))
						nextPlayerOrEnd();
					return;
				}
				break;

			// Choosing a destination: the keys at dataTable[31..34] and [24..27] move between
			// candidates; confirm plays sound 7 and falls through to request state 6.
			case 5:
				if (keyMatches( n, 0x30015 ))
				{
					playSound( 7, 128, 1 );
					break;
				}
				if (keyMatches( n, 0x2001f ))
					findNearbyTile( -1, 0 );
				if (keyMatches( n, 0x20021 ))
					findNearbyTile( 1, 0 );
				if (keyMatches( n, 0x20018 ))
					findNearbyTile( 0, -1 );
				if (keyMatches( n, 0x2001a ))
					findNearbyTile( 0, 1 );
				updatePlayerAnim();
				return;

			// Question screens: up and down move the highlight over answers 0-2, or page the
			// question while it is shown; confirm takes the highlighted answer and keys 99-101
			// pick answers 0-2 directly, all leading to state 10.
			case 9:
			case 16:
			{
				if (keyMatches( n, 43 ))
				{
					showTurnMessage();
					skipRequested = true;
					return;
				}
				if (keyMatches( n, 0x20018 ))
				{
					if (skipRequested)
					{
						if (panelPage > 0)
							panelPage--;
					} else
					{
						highlightIndex--;
						if (highlightIndex < 0)
							highlightIndex = 2;
					}
				}
				if (keyMatches( n, 0x2001a ))
				{
					if (skipRequested)
					{
						if (panelPage < pageCount - 1)
							panelPage++;
					} else
					{
						highlightIndex++;
						if (highlightIndex > 2)
							highlightIndex = 0;
					}
				}
				if (!skipRequested)
				{
					// scroll so that the highlighted answer is visible
					panelPage = 0;
					scrollIndex = 0;
					int n1 = 0;
					for (int i = 0; i < lineCount; i++)
					{
						n1++;
						if (n1 > linesPerPage)
						{
							n1 = 0;
							panelPage++;
						}
						if (lineColor[ i ] == highlightIndex)
						{
							// scrollIndex counts the answer's lines that run past the end of its
							// page, so the page is shifted to show the whole answer.
							for (i++; i < lineCount && lineColor[ i ] == highlightIndex && i >= (panelPage + 1) * linesPerPage + scrollIndex; i++)
								scrollIndex++;

							break;
						}
					}
				}
				if (keyMatches( n, 0x30015 ))
				{
					if (skipRequested)
					{
						showChoice();
						return;
					}
					chosenAnswer = highlightIndex;
					requestState( 10 );
					return;
				}
				if (keyMatches( n, 99 ))
				{
					chosenAnswer = 0;
					requestState( 10 );
					return;
				}
				if (keyMatches( n, 100 ))
				{
					chosenAnswer = 1;
					requestState( 10 );
					return;
				}
				if (keyMatches( n, 101 ))
				{
					chosenAnswer = 2;
					requestState( 10 );
					return;
				}
				return;
			}

			// Keys are ignored while state 11 resolves.
			case 11:
				return;

			default:
				break;
		}
		// Elsewhere confirm advances to the next state number.
		if (keyMatches( n, 0x30015 ))
			requestState( state + 1 );
	}

	/**
	 * Draws the screen of the current state; the camera is updated first so board drawing uses
	 * this frame's offset. States that break out of the switch get only the default soft key.
	 */
	public static final void drawCurrentScreen()
	{
		updateCamera();
		switch (state)
		{
			case 1:
				clearScreen();
				drawPanel();
				break;

			case 2:
				drawPlayerInfo();
				drawBackground();
				drawTeamSlots( currentPlayer, -1 );
				drawSoftKeys( 60, -1 );
				return;

			case 3:
				clearScreen();
				drawBoardImage();
				animateSpin();
				drawSoftKeys( -1, -1 );
				return;

			case 4:
				drawResults();
				return;

			case 5:
				clearScreen();
				drawBoardImage();
				drawBackground();
				drawPieces();
				drawMoveDots();
				drawTeamSlots( currentPlayer, -1 );
				drawPathMarkers();
				drawFooter();
				drawSoftKeys( 62, -1 );
				return;

			case 6:
				clearScreen();
				drawBoardImage();
				drawBackground();
				drawMoveDots();
				interpolatePosition();
				drawPieces();
				drawFooter();
				drawSoftKeys( 52, -1 );
				return;

			case 7:
				clearScreen();
				drawBoardImage();
				drawBackground();
				drawPieces();
				drawFooter();
				return;

			case 8:
			case 15:
				drawTurnResult();
				return;

			case 9:
			case 16:
				drawSummary();
				return;

			case 10:
			case 11:
				drawBoard();
				if (rewardGranted)
					drawTeamSlots( currentPlayer, selectedSlot );
				else
					drawTeamSlots( currentPlayer, -1 );
				drawSoftKeys( 52, -1 );
				return;

			case 12:
			case 13:
				clearScreen();
				drawPanel();
				drawSoftKeys( 52, 54 );
				return;

			case 14:
				clearScreen();
				drawPanel();
				break;

			case 17:
			case 18:
			case 19:
				clearScreen();
				drawPanel();
				drawSoftKeys( 52, 54 );
				return;

			default:
				break;
		}
		drawSoftKeys( 52, -1 );
	}

	/**
	 * Draws sprite n centred on square (sector n1, position n2) shifted by the camera.
	 */
	public static final void drawPathStep( int n, int n1, int n2 )
	{
		drawSprite( n, camX + boardSquares[ n1 * 12 * 3 + n2 * 3 + 1 ], camY + boardSquares[ n1 * 12 * 3 + n2 * 3 + 2 ], 3, 0 );
	}

	public static final void drawPathStepOffset( int n, int n1, int n2, int n3, int n4 )
	{
		drawSprite( n, camX + boardSquares[ n1 * 12 * 3 + n2 * 3 + 1 ] + n3, camY + boardSquares[ n1 * 12 * 3 + n2 * 3 + 2 ] + n4, 3, 0 );
	}

	/**
	 * Sprite 76 centred on screen, with 13-pixel bands filled at top and bottom.
	 */
	public static final void drawBackdropBar()
	{
		drawSprite( 76, 88, 104, 3, 0 );
		graphics.setColor( 7783140 );
		graphics.fillRect( 0, 0, 176, 13 );
		graphics.setColor( 7783140 );
		graphics.fillRect( 0, 195, 176, 13 );
	}

	public static final void drawBackground()
	{
		drawTopTiles();
		drawBottomTiles();
	}

	/**
	 * Sprite 23 every 24 pixels along the top edge; drawBottomTiles anchors the same sprite by its
	 * bottom (36) at y 208.
	 */
	public static final void drawTopTiles()
	{
		for (int n = 0; n < 176; n += 24)
			drawSprite( 23, n, 0, 20, 0 );
	}

	public static final void drawBottomTiles()
	{
		for (int n = 0; n < 176; n += 24)
			drawSprite( 23, n, 208, 36, 0 );
	}

	/**
	 * Puts s1 in for %1 and shows the result as a panel with layout n.
	 */
	public static final void showMessage( String s, String s1, int n )
	{
		showPanel( replaceParam( s, s1, 1 ), n );
	}

	/**
	 * Layout 1 is a smaller box (20, 40, 136x128), any other the full box (5, 25, 166x156). Text
	 * is wrapped to 176-2*16 = 144 pixels and remembered for re-wrapping after a pause; layout 2
	 * starts lower, at y 62, with less height. Null text shows the box alone.
	 */
	public static final void showPanel( String s, int n )
	{
		switch (n)
		{
			case 1:
				panelLeft = 20;
				panelTop = 40;
				panelWidth = 136;
				panelHeight = 128;
				break;

			default:
				panelLeft = 5;
				panelTop = 25;
				panelWidth = 166;
				panelHeight = 156;
				break;
		}
		if (s != null)
		{
			panelPage = 0;
			hasBody = true;
			int n1;
			switch (n)
			{
				case 2:
					titleMargin = 16;
					textY = 62;
					n1 = 100;
					break;

				default:
					titleMargin = 16;
					textY = 42;
					n1 = 84;
					break;
			}
			wrapText( 0, s, 176 - 2 * titleMargin, 208 - n1, true );
			return;
		}
		hasBody = false;
	}

	/**
	 * Draws the backdrop clipped inside the box, then a black-grey-black frame on each side inset
	 * 8 pixels from the corners, and sprite 68 in each corner mirrored with transform codes 4, 5
	 * and 2; then the wrapped text, if any.
	 */
	public static final void drawPanel()
	{
		int n = panelLeft;
		int n1 = panelTop;
		int width = panelWidth;
		int n2 = panelHeight;
		setClipRect( n + 2, n1 + 2, width - 4, n2 - 4 );
		drawBackdropBar();
		int i = width + n;
		int bottom = n2 + n1;
		setClipRect( n, n1, i, bottom );
		n += 8;
		i -= 8;
		graphics.setColor( 0 );
		graphics.drawLine( n, n1, i, n1 );
		graphics.setColor( 0 );
		graphics.drawLine( n, n1 + 2, i, n1 + 2 );
		graphics.setColor( 9079434 );
		graphics.drawLine( n, n1 + 1, i, n1 + 1 );
		graphics.setColor( 0 );
		graphics.drawLine( n, bottom - 1, i, bottom - 1 );
		graphics.setColor( 0 );
		graphics.drawLine( n, bottom - 3, i, bottom - 3 );
		graphics.setColor( 9079434 );
		graphics.drawLine( n, bottom - 2, i, bottom - 2 );
		n -= 8;
		i += 8;
		n1 += 8;
		bottom -= 8;
		graphics.setColor( 0 );
		graphics.drawLine( n, n1, n, bottom );
		graphics.setColor( 0 );
		graphics.drawLine( n + 2, n1, n + 2, bottom );
		graphics.setColor( 9079434 );
		graphics.drawLine( n + 1, n1, n + 1, bottom );
		graphics.setColor( 0 );
		graphics.drawLine( i - 1, n1, i - 1, bottom );
		graphics.setColor( 0 );
		graphics.drawLine( i - 3, n1, i - 3, bottom );
		graphics.setColor( 9079434 );
		graphics.drawLine( i - 2, n1, i - 2, bottom );
		n1 -= 8;
		bottom += 8;
		drawSprite( 68, n, n1, 20, 0 );
		drawSprite( 68, i, n1, 24, 4 );
		drawSprite( 68, n, bottom, 36, 5 );
		drawSprite( 68, i, bottom, 40, 2 );
		setClipRect( 0, 0, 176, 208 );
		if (hasBody)
		{
			drawBackground();
			graphics.setColor( 0 );
			int n3 = textY;
			// center short texts vertically, except on question screens
			if (lineCount < linesPerPage && state != 8 && state != 9 && state != 15 && state != 16)
			{
				int n4 = fontHeight( 0 ) * lineCount;
				// E.g. three lines of a 15-pixel font in the full box start at 42 + ((156-25-45)
				// >> 1) = 85.
				n3 = textY + (panelHeight - panelTop - n4 >> 1);
			}
			graphics.setColor( 0 );
			// Shows the current page, shifted by scrollIndex when an answer was scrolled into
			// view.
			drawWrapped( 0, titleMargin, n3, panelPage * linesPerPage + scrollIndex );
			if (pageCount > 0)
				drawNavArrows();
		}
	}

	/**
	 * Draws player n's badge in two halves at the bottom right and sprite 46+k for each bit k set
	 * in playerData[n*4+3]; the bit for slot n1 blinks.
	 */
	public static final void drawTeamSlots( int n, int n1 )
	{
		drawSprite( 30 + n, 145, 208, 40, 0 );
		drawSprite( 30 + n, 145, 208, 36, 4 );
		for (int n2 = 0; n2 < 6; n2++)
			if ((playerData[ n * 4 + 3 ] & 1 << n2) != 0 && (n2 != n1 || blinkOn))
				drawSprite( 46 + n2, 114 + slotOffsets[ n2 * 2 ], 161 + slotOffsets[ n2 * 2 + 1 ], 20, 0 );
	}

	public static final void drawDot( int n, int n1 )
	{
		drawSprite( 70, n, n1, 3, 0 );
	}

	/**
	 * Draws die face n (1-6): sprite 69 with dots 11 pixels apart around a centre 22 pixels below
	 * its top.
	 */
	public static final void drawPips( int n, int dx, int dy )
	{
		drawSprite( 69, dx, dy, 1, 0 );
		dy += 22;
		switch (n)
		{
			case 1:
				drawDot( dx, dy );
				return;

			case 2:
				drawDot( dx + 11, dy - 11 );
				drawDot( dx - 11, dy + 11 );
				return;

			case 3:
				drawDot( dx + 11, dy - 11 );
				drawDot( dx, dy );
				drawDot( dx - 11, dy + 11 );
				return;

			case 4:
				drawDot( dx - 11, dy - 11 );
				drawDot( dx + 11, dy - 11 );
				drawDot( dx - 11, dy + 11 );
				drawDot( dx + 11, dy + 11 );
				return;

			case 5:
				drawDot( dx - 11, dy - 11 );
				drawDot( dx + 11, dy - 11 );
				drawDot( dx, dy );
				drawDot( dx - 11, dy + 11 );
				drawDot( dx + 11, dy + 11 );
				return;

			case 6:
				drawDot( dx - 11, dy - 11 );
				drawDot( dx + 11, dy - 11 );
				drawDot( dx - 11, dy );
				drawDot( dx + 11, dy );
				drawDot( dx - 11, dy + 11 );
				drawDot( dx + 11, dy + 11 );
				break;

			default:
				break;
		}
	}

	public static final void clearScreen()
	{
		graphics.setColor( 4871806 );
		graphics.fillRect( 0, 0, 176, 208 );
	}

	public static final void drawFooter()
	{
		drawPlayerIcon( 3, 2 );
		drawSmallText( 35, 5 );
	}

	/**
	 * Icon of the slot selectedSlot; on a position-6 square a second sprite is overlaid.
	 */
	public static final void drawPlayerIcon( int n, int n1 )
	{
		drawSprite( 52 + selectedSlot, n, n1, 20, 0 );
		if (pathData[ pathIndex * 2 + 1 ] == 6)
			drawSprite( 60 + selectedSlot, n + 8, n1 + 5, 20, 0 );
	}

	/**
	 * Pans linearly from the start to the target camera over 250 ms of game time; e.g. 125 ms in
	 * it is halfway.
	 */
	public static final void updateCamera()
	{
		if (gameTimeMs < moveStartMs + 250L)
		{
			camX = startCamX + (int)(gameTimeMs - moveStartMs) * (targetCamX - startCamX) / 250;
			camY = startCamY + (int)(gameTimeMs - moveStartMs) * (targetCamY - startCamY) / 250;
			return;
		}
		camX = targetCamX;
		camY = targetCamY;
	}

	/**
	 * Targets a camera of 88 - n/3 and 104 - n1/3 from wherever it is now; e.g. a square at x 60
	 * gives camera x 68.
	 */
	public static final void setCameraTarget( int n, int n1 )
	{
		startCamX = camX;
		startCamY = camY;
		int n2 = n / 3;
		int n3 = n1 / 3;
		targetCamX = 88 - n2;
		targetCamY = 104 - n3;
		moveStartMs = gameTimeMs;
	}

	/**
	 * Jumps the camera to (n, n1) at once, so the next pan starts from there.
	 */
	public static final void snapCamera( int n, int n1 )
	{
		camX = n;
		camY = n1;
		setCameraTarget( 88 - n, 104 - n1 );
	}

	/**
	 * Blinking arrows when earlier or later panel pages exist.
	 */
	public static final void drawNavArrows()
	{
		if (panelPage > 0 && blinkOn)
			drawSprite( 66, 83, 203, 33, 0 );
		if (panelPage < pageCount - 1 && blinkOn)
			drawSprite( 67, 93, 203, 33, 0 );
	}

	/**
	 * Shows the 7-second answer time left as a bar shrinking from full width; under 60% left it
	 * uses sprites 3 ids higher, and at 15% or less it is hidden. E.g. 3.5 s gone leaves 50%, 88
	 * pixels.
	 */
	public static final void drawTimerBar()
	{
		int n;
		if ((n = 100 - (int)((gameTimeMs - stateStartMs) * 100L / 7000L)) > 15)
		{
			int n1 = n * 176 / 100;
			int n2 = 0;
			if (n < 60)
				n2 = 3;
			setClipRect( 3, 4, n1 - 6 - 8, 14 );
			for (int i = 11; i < n1 - 8; i += 8)
				drawSprite( 25 + n2, i, 4, 20, 0 );

			setClipRect( 3, 4, n1 - 6, 14 );
			drawSprite( 24 + n2, 3, 4, 20, 0 );
			drawSprite( 26 + n2, n1 - 3, 4, 24, 0 );
		}
		setClipRect( 0, 0, 176, 208 );
	}

	public static final void drawBoard()
	{
		clearScreen();
		drawPanel();
	}

	public static final void drawPathMarkers()
	{
		for (int n = 0; n < pathCount; n++)
			drawPathStep( 15, pathData[ n * 2 ], pathData[ n * 2 + 1 ] );

		if (blinkOn)
			drawPathStepOffset( 42, pathData[ pathIndex * 2 ], pathData[ pathIndex * 2 + 1 ], 0, -8 );
	}

	public static final void drawPlayerInfo()
	{
		clearScreen();
		drawPanel();
		graphics.setColor( 15532172 );
		drawText( 0, playerNames[ currentPlayer ], 16, 41, 20 );
		graphics.setColor( 0 );
		drawText( 0, new StringBuffer().append( strings[ 56 ] ).append( ' ' ).append( roundNumber ).toString(), 16, 64, 20 );
		if (bonusMode)
		{
			drawText( 0, strings[ 57 ], 16, 87, 20 );
			drawText( 0, new StringBuffer().append( strings[ 59 ] ).append( ' ' ).append( playerScore[ currentPlayer ] ).toString(), 16, 110, 20 );
			for (int n3 = 0; n3 < playerLives[ currentPlayer ]; n3++)
				drawSprite( 36 + currentPlayer, 2 + textWidth( 0, strings[ 57 ] ) + 16 + n3 * 14, 87, 20, 0 );
			return;
		}
		int n1;
		if (playerTotal[ currentPlayer ] == 0)
			n1 = 0;
		else
			n1 = playerCorrect[ currentPlayer ] * 100 / playerTotal[ currentPlayer ];
		drawText( 0, new StringBuffer().append( strings[ 58 ] ).append( ' ' ).append( n1 ).append( '%' ).toString(), 16, 87, 20 );
	}

	public static final void drawBoardImage()
	{
		drawSprite( 72, camX + boardSquares[ 1 ], camY + boardSquares[ 2 ] + 10, 10, 0 );
		drawSprite( 71, camX + boardSquares[ 1 ], camY + boardSquares[ 2 ] + 10, 6, 0 );
	}

	/**
	 * The current player's piece blinks in state 7 and has a white frame in other states.
	 */
	public static final void drawPiece( int player, int x, int y, boolean current )
	{
		if (current)
		{
			if (state == 7)
			{
				if (blinkOn)
					return;
			} else
			{
				graphics.setColor( 0xffffff );
				graphics.drawRect( x - 7, y - 5, 14, 10 );
			}
		}
		// Pieces with y under 25 (y*176/100 below 44) use sprites 17+player, others 36+player.
		if (y * 176 / 100 < 44)
		{
			drawSprite( 17 + player, x, y, 3, 0 );
			return;
		}
		drawSprite( 36 + player, x, y, 3, 0 );
	}

	/**
	 * Counts lower-numbered players on the same square, so stacked pieces rise 3 pixels each.
	 */
	public static final int countSameCell( int n )
	{
		int n1 = 0;
		for (int n2 = 0; n2 < n; n2++)
			if (n != n2 && playerData[ n2 * 4 + 1 ] == playerData[ n * 4 + 1 ] && playerData[ n2 * 4 + 2 ] == playerData[ n * 4 + 2 ])
				n1++;

		return n1;
	}

	/**
	 * Other players first so the current piece is on top; in state 6 it is drawn at its animated
	 * position.
	 */
	public static final void drawPieces()
	{
		for (int n = 0; n < playerCount; n++)
			if (n != currentPlayer)
				drawPiece( n, camX + boardSquares[ playerData[ n * 4 + 1 ] * 12 * 3 + playerData[ n * 4 + 2 ] * 3 + 1 ], camY + boardSquares[ playerData[ n * 4 + 1 ] * 12 * 3 + playerData[ n * 4 + 2 ] * 3 + 2 ] - 3 * countSameCell( n ), false );

		if (state == 6)
		{
			drawPiece( currentPlayer, camX + animX, camY + animY, true );
			return;
		}
		drawPiece( currentPlayer, camX + boardSquares[ playerData[ currentPlayer * 4 + 1 ] * 12 * 3 + playerData[ currentPlayer * 4 + 2 ] * 3 + 1 ], camY + boardSquares[ playerData[ currentPlayer * 4 + 1 ] * 12 * 3 + playerData[ currentPlayer * 4 + 2 ] * 3 + 2 ], true );
	}

	/**
	 * One dot per step from moveQueue.
	 */
	public static final void drawMoveDots()
	{
		for (int n = 0; n < moveSteps; n++)
			drawSprite( 16, camX + boardSquares[ moveQueue[ n ] * 12 * 3 + moveQueue[ n + 6 ] * 3 + 1 ], camY + boardSquares[ moveQueue[ n ] * 12 * 3 + moveQueue[ n + 6 ] * 3 + 2 ], 3, 0 );
	}

	/**
	 * slotWidth = 176/(1+1+2+4+8) = 11, so the die's bounces span 8, 4, 2 and 1 slots of 11
	 * pixels.
	 */
	public static final void initSpin()
	{
		stateStartMs = gameTimeMs;
		spinX = 176;
		spinY = 104;
		slotWidth = 1;
		for (int n = 0; n < 4; n++)
			slotWidth += 1 << n;

		slotWidth = 176 / slotWidth;
	}

	// bouncing die animation
	public static final void animateSpin()
	{
		if (++spinFrame > 2)
			spinFrame = 0;
		int n;
		// The angle runs 720 degrees over 2.1 s; each 180 degrees is one bounce, and bounce k
		// starts after the widths of the smaller bounces.
		if ((n = (int)(gameTimeMs - stateStartMs) * 720 / 2100) < 0)
			n = 0;
		int n1 = 1 + n / 180;
		spinX = 0;
		for (int n2 = 0; n2 < 4 - n1; n2++)
			spinX += slotWidth * (1 << n2);

		int n3;
		// Bounce k is slotWidth*2^(4-k)/2 high, e.g. 11*8/2 = 44 for the first and 22 for the
		// second; sinTable values are scaled by 16384, hence the >>14.
		int n4 = n3 = slotWidth * (1 << 4 - n1) / 2;
		int n5 = n % 180;
		int n6 = spinX + (sinTable[ n5 + 90 ] * (n3 / 2) >> 14);
		int n7 = spinY - (sinTable[ n5 ] * n4 >> 14);
		int n8;
		if (n5 > 90)
			n8 = n5 - 90;
		else
			n8 = 90 - n5;
		n8 += 90;
		int n11 = (n8 >> 1) * 10 / 100;
		int n13 = spinY - (sinTable[ n5 + 180 ] * n4 >> 14);
		graphics.setColor( 0 );
		graphics.fillRect( 70 + n6, n13, n11, 9 * n11 / 10 );
		drawSprite( 43 + spinFrame, 70 + n6, n7, 3, 0 );
	}

	/**
	 * Shows the rolled number as a die face.
	 */
	public static final void drawResults()
	{
		drawBoardImage();
		drawPanel();
		graphics.setColor( 0 );
		drawText( 0, strings[ 61 ], 88, 60, 17 );
		drawPips( moveSteps, 88, 90 );
	}

	public static final void drawSmallText( int n, int n1 )
	{
		graphics.setColor( 0xffffff );
		if (selectedSlot < 6)
			drawText( 0, strings[ 76 + selectedSlot ], n, n1, 20 );
	}

	public static final void drawSmallTextBlack( int n, int n1 )
	{
		graphics.setColor( 0 );
		if (selectedSlot < 6)
			drawText( 0, strings[ 76 + selectedSlot ], n, n1, 20 );
	}

	/**
	 * Question layout: slot icon and name above the panel text.
	 */
	public static final void drawTurnResult()
	{
		clearScreen();
		drawPanel();
		drawPlayerIcon( 14, 33 );
		drawSmallTextBlack( 48, 39 );
		drawSoftKeys( 63, 54 );
	}

	/**
	 * While the question is shown again (skipRequested) the question layout is drawn, otherwise
	 * the answer list; in bonus mode the timer bar is added.
	 */
	public static final void drawSummary()
	{
		if (skipRequested)
		{
			drawTurnResult();
			drawSoftKeys( 63, 54 );
		} else
		{
			clearScreen();
			drawPanel();
			drawSoftKeys( 36, 37 );
		}
		if (bonusMode)
			drawTimerBar();
	}

	/**
	 * Allocates per-player arrays for playerCount players (playerData holds four ints each: index,
	 * sector, position, slot bits) and resets the turn state machine to state 0.
	 */
	public static final void initState()
	{
		moveQueue = new int[ 12 ];
		playerData = new int[ playerCount * 4 ];
		playerScore = new int[ playerCount ];
		playerLives = new int[ playerCount ];
		playerCorrect = new int[ playerCount ];
		playerTotal = new int[ playerCount ];
		playerDone = new boolean[ playerCount ];
		playerBonus = new boolean[ playerCount ];
		roundNumber = 0;
		currentPlayer = 0;
		panelPage = 0;
		chosenAnswer = 0;
		stateStartMs = 0L;
		pathIndex = 0;
		moveSteps = 0;
		rewardGranted = false;
		pendingState = -1;
		state = 0;
		waitUntilMs = 0L;
		waitStartMs = 0L;
		nextState = 0;
		stateEnterMs = 0L;
		keyLock = false;
		stopAllSounds();
	}

	/**
	 * Swaps the menu images for the game's images and sounds, gives every player 5 lives, loads
	 * the saved game when the menu chose to continue, and starts at state 1 for a new bonus-mode
	 * game or state 2 otherwise.
	 */
	public static final void startGame()
	{
		System.gc();
		unloadImageGroup( 0 );
		loadImageGroup( 3 );
		loadImageGroup( 5 );
		loadImageGroup( 2 );
		loadImageGroup( 1 );
		loadSoundGroup( 1 );
		gameOver = false;
		initState();
		roundNumber = 1;
		currentPlayer = 0;
		for (int n = 0; n < playerCount; n++)
		{
			playerData[ n * 4 ] = n;
			playerLives[ n ] = 5;
			playerCorrect[ n ] = 0;
			playerTotal[ n ] = 0;
		}

		if (saveFound)
			loadSave();
		if (bonusMode && !saveFound)
		{
			requestState( 1 );
			return;
		}
		requestState( 2 );
	}

	/**
	 * State 666 means every player finished: the save is then deleted and menu item 0 hidden (flag
	 * 2); otherwise state 667 keeps the save for continuing. Player arrays are freed and the menu
	 * images reloaded.
	 */
	public static final void endGame()
	{
		state = 666;
		for (int n = 0; n < playerCount; n++)
		{
			if (!playerDone[ n ])
			{
				state = 667;
				break;
			}
		}

		if (state == 666)
		{
			saveFound = false;
			dataTable[ 389 ] = 2;
			deleteRecord( "TRC_S" );
		}
		playerData = null;
		playerScore = null;
		playerLives = null;
		playerCorrect = null;
		playerTotal = null;
		playerDone = null;
		unloadImageGroup( 3 );
		unloadSoundGroup( 1 );
		unloadImageGroup( 5 );
		unloadImageGroup( 2 );
		unloadImageGroup( 1 );
		loadImageGroup( 0 );
		System.gc();
	}

	/**
	 * updateGame returns false on its next call, ending the game.
	 */
	public static final void setGameOver()
	{
		gameOver = true;
	}

	/**
	 * Runs once from initGame: builds the sine table and reads "b0" tables (bankTable 72 shorts
	 * from byte 80, boardSquares 216 shorts = 6 sectors x 12 positions x 3 fields from byte 224,
	 * slotOffsets 12 shorts from byte 0). Saved question progress is loaded and every slot
	 * advanced once, so each session starts on a further bank.
	 */
	public static final void initGameData()
	{
		lastTickMs = 0;
		spinTick = 0;
		buildSinTable();
		bankTable = readShortTable( 0, 80, 144, null );
		boardSquares = readShortTable( 0, 224, 432, null );
		slotOffsets = readShortTable( 0, 0, 24, null );
		playerNames = new String[ 6 ];
		pathData = new int[ 20 ];
		animX = 0;
		animY = 0;
		targetX = 0;
		targetY = 0;
		startX = 0;
		startY = 0;
		saveFound = false;
		pathCount = 0;
		specialCount = 0;
		actionLock = false;
		scrollIndex = 0;
		camX = 88;
		camY = 104;
		hasBody = false;
		panelLeft = 0;
		panelTop = 0;
		panelWidth = 0;
		panelHeight = 0;
		titleMargin = 0;
		textY = 0;
		targetCamX = 0;
		targetCamY = 0;
		startCamX = 0;
		startCamY = 0;
		moveStartMs = 0L;
		spinFrame = 0;
		spinX = 0;
		spinY = 0;
		slotWidth = 1;
		skipRequested = false;
		slotProgress = new int[ 6 ];
		slotCounts = new int[ 6 ];
		for (int n = 0; n < 6; n++)
		{
			slotProgress[ n ] = 0;
			slotCounts[ n ] = 0;
		}

		selectedSlot = 0;
		textBase = 0;
		randomRoll = 0;
		pendingState = -1;
		state = 0;
		waitUntilMs = 0L;
		waitStartMs = 0L;
		nextState = 0;
		stateEnterMs = 0L;
		keyLock = false;
		loadProgress();
		for (int n = 0; n < 6; n++)
			advanceCategory( n, true );

		saveProgress();
		loadImageGroup( 0 );
	}

	/**
	 * One game frame: keyLock is released, a due wait becomes nextState and the pending switch
	 * runs. Returns false when the game is over or the state number is above 19, as
	 * requestState(666) makes it.
	 */
	public static final boolean updateGame()
	{
		keyLock = false;
		if (gameOver)
			return false;
		checkWait();
		if (nextState != 0)
			switchState( nextState );
		repaintNeeded = true;
		if (state > 19)
			return false;
		return true;
	}

	/**
	 * After n ms of game time checkWait switches to state n1; a requestState before then cancels
	 * it.
	 */
	public static final void setWait( int n, int n1 )
	{
		waitStartMs = gameTimeMs;
		waitUntilMs = waitStartMs + n;
		pendingState = n1;
	}

	public static final void checkWait()
	{
		if (pendingState > -1 && waitUntilMs < gameTimeMs)
		{
			nextState = pendingState;
			pendingState = -1;
		}
	}

	/**
	 * Only the first request per state counts: actionLock stays set until switchState runs, so a
	 * second request before then is ignored.
	 */
	public static final void requestState( int n )
	{
		if (actionLock)
			return;
		actionLock = true;
		nextState = n;
		pendingState = -1;
		stateEnterMs = gameTimeMs;
	}

	/**
	 * Entry actions per state. A turn runs 2 turn start (saves the game), 3 die roll, 4 result, 5
	 * choose destination, 6 slide, 7 arrival, 8 question, 9 answers, 10 verdict, 11 resolve; 12-14
	 * and 15-16 serve the bonus round, 17-19 the end panels.
	 */
	public static final void switchState( int n )
	{
		nextState = 0;
		state = n;
		pendingState = -1;
		actionLock = false;
		switch (state)
		{
			case 1:
				showPanel( strings[ 53 ], 0 );
				highlightColor = 0;
				highlightIndex = 0;
				return;

			case 2:
				showPanel( null, 0 );
				saveState();
				saveProgress();
				setCameraTarget( 0, 0 );
				return;

			// The roll is made here while the die animates; after 1.5 s state 4 shows it.
			case 3:
				snapCamera( 44, 104 );
				setCameraTarget( -44, -13 );
				initSpin();
				setWait( 1500, 4 );
				playSound( 3, 128, 1 );
				rollMoves();
				return;

			case 4:
				showPanel( null, 1 );
				setWait( 1700, 5 );
				playSound( 4, 128, 1 );
				return;

			case 5:
				pathIndex = 0;
				pathCount = 0;
				buildPath();
				updatePlayerAnim();
				computePath();
				return;

			// The player's square is updated at once; the slide only changes the drawing.
			case 6:
				loadTargetFrame();
				playerData[ currentPlayer * 4 + 1 ] = pathData[ pathIndex * 2 ];
				playerData[ currentPlayer * 4 + 2 ] = pathData[ pathIndex * 2 + 1 ];
				stateStartMs = gameTimeMs;
				setWait( 100 * moveSteps, 7 );
				return;

			// Landing on position 9 rolls again instead of asking a question.
			case 7:
				setCameraTarget( boardSquares[ playerData[ currentPlayer * 4 + 1 ] * 12 * 3 + playerData[ currentPlayer * 4 + 2 ] * 3 + 1 ], boardSquares[ playerData[ currentPlayer * 4 + 1 ] * 12 * 3 + playerData[ currentPlayer * 4 + 2 ] * 3 + 2 ] );
				if (playerData[ currentPlayer * 4 + 2 ] == 9)
				{
					requestState( 3 );
					return;
				}
				setWait( (moveSteps + 2) * 250, 8 );
				return;

			// In bonus mode the question shows for 6 s before the answers.
			case 8:
				pickQuestion();
				setCameraTarget( 0, 0 );
				playSound( 9, 128, 1 );
				if (bonusMode)
					setWait( 6000, 9 );
				return;

			// In bonus mode 7 s are allowed; when they run out state 10 sees chosenAnswer -1,
			// which counts as no answer.
			case 9:
			case 16:
				showChoice();
				if (bonusMode)
					playSound( 8, 128, 1 );
				stateStartMs = gameTimeMs;
				lastMessage = strings[ 64 ];
				chosenAnswer = -1;
				if (bonusMode)
					setWait( 7000, 10 );
				return;

			// A correct answer awards points and the slot bit; no answer and a wrong one both play
			// sound 10.
			case 10:
				if (bonusMode)
					stopSound( 8 );
				scrollIndex = 0;
				if (chosenAnswer == -1)
				{
					lastMessage = strings[ 64 ];
					playSound( 10, 128, 1 );
				} else
				if (isCorrectAnswer())
				{
					awardPoints();
					lastMessage = strings[ 65 ];
					playSound( 5, 128, 1 );
				} else
				{
					lastMessage = strings[ 66 ];
					playSound( 10, 128, 1 );
				}
				showPanel( lastMessage, 0 );
				return;

			case 11:
				resolveTurn();
				return;

			case 12:
				playSound( 1, 128, 1 );
				showPanel( strings[ 82 ], 0 );
				return;

			// Lives are shown and then set to 6 for the next part.
			case 13:
				showPanel( replaceParam( replaceParam( strings[ 74 ], new StringBuffer().append( playerLives[ currentPlayer ] ).toString(), 1 ), "5000", 2 ), 0 );
				setWait( 5000, 14 );
				playerLives[ currentPlayer ] = 6;
				return;

			case 14:
				showMessage( strings[ 72 ], new StringBuffer().append( 7 - playerLives[ currentPlayer ] ).append( "\n\n" ).append( strings[ 59 ] ).append( ' ' ).append( playerScore[ currentPlayer ] ).toString(), 0 );
				return;

			case 15:
				pickQuestion();
				setWait( 6000, 16 );
				return;

			// Questions in this part show for 6 s before the answers (state 16).
			case 17:
				playSound( 2, 128, 1 );
				if (bonusMode)
				{
					if (playerBonus[ currentPlayer ])
					{
						if ((playerData[ currentPlayer * 4 + 3 ] & 0x3f) != 63)
						{
							// count the collected categories
							int n2 = 0;
							int n3 = playerData[ currentPlayer * 4 + 3 ];
							int n4 = 0;
							while (n4 < 6)
							{
								if ((n3 & 1) == 1)
									n2++;
								n4++;
								n3 >>= 1;
							}
							showPanel( replaceParam( replaceParam( strings[ 69 ], new StringBuffer().append( n2 ).toString(), 1 ), new StringBuffer().append( playerScore[ currentPlayer ] ).toString(), 2 ), 0 );
						} else
						{
							playerScore[ currentPlayer ] += 50000;
							showMessage( strings[ 68 ], new StringBuffer().append( playerScore[ currentPlayer ] ).toString(), 0 );
						}
					} else
					{
						showMessage( strings[ 67 ], new StringBuffer().append( playerScore[ currentPlayer ] ).toString(), 0 );
					}
				} else
				{
					int n1 = playerCorrect[ currentPlayer ] * 100 / playerTotal[ currentPlayer ];
					if (playerCount == 1)
						showMessage( strings[ 70 ], new StringBuffer().append( n1 ).toString(), 0 );
					else
						showMessage( new StringBuffer().append( playerNames[ currentPlayer ] ).append( ' ' ).append( strings[ 71 ] ).toString(), new StringBuffer().append( n1 ).toString(), 0 );
				}
				playerDone[ currentPlayer ] = true;
				if (!bonusMode)
				{
					for (int n4 = 0; n4 < playerCount; n4++)
						playerDone[ n4 ] = true;
				}
				return;

			// Offers the result to the score table; a new entry shows strings[73] and waits for
			// confirm, otherwise play moves on at once.
			case 18:
				if (submitScore())
				{
					showMessage( strings[ 73 ], playerNames[ currentPlayer ], 0 );
					return;
				}
				nextPlayerOrEnd();
				return;

			case 19:
			{
				if (playerCount > 1)
				{
					StringBuffer stringbuffer = new StringBuffer();
					for (int i = 0; i < playerCount; i++)
					{
						stringbuffer.append( new StringBuffer( "\u0014" ).append( i + 1 ).append( ". " ).toString() );
						stringbuffer.append( playerNames[ i ] );
						if (bonusMode)
						{
							stringbuffer.append( new StringBuffer( " " ).append( playerScore[ i ] ).toString() );
						} else
						{
							int n6;
							if (playerTotal[ i ] == 0)
								n6 = 0;
							else
								n6 = playerCorrect[ i ] * 100 / playerTotal[ i ];
							stringbuffer.append( new StringBuffer( "\u0015 " ).append( n6 ).toString() );
						}
					}

					showPanel( stringbuffer.toString(), 0 );
					highlightColor = 0;
					highlightIndex = 0;
					return;
				}
				requestState( 666 );
				return;
			}

			default:
				return;
		}
	}

	/**
	 * Sets bit selectedSlot for the current player when earned: on position-6 squares, or on any
	 * square in bonus mode, and only once per bit; rewardGranted makes the new bit blink.
	 */
	public static final void markVisited()
	{
		if ((playerData[ currentPlayer * 4 + 2 ] == 6 || bonusMode) && (playerData[ currentPlayer * 4 + 3 ] & 1 << selectedSlot) == 0)
		{
			rewardGranted = true;
			playerData[ currentPlayer * 4 + 3 ] = playerData[ currentPlayer * 4 + 3 ] | 1 << selectedSlot;
		}
	}

	/**
	 * Bonus mode pays 5000 for an instant answer down to 1000 at the 7-second limit, doubled in
	 * the bonus round or on a position-6 square; e.g. 3.5 s gives 1000+4000-2000 = 3000.
	 */
	public static final void awardPoints()
	{
		if (bonusMode)
		{
			int n = 1000 + (4000 - (int)((gameTimeMs - stateStartMs) * 4000L / 7000L));
			if (playerBonus[ currentPlayer ] || playerData[ currentPlayer * 4 + 2 ] == 6)
				n <<= 1;
			playerScore[ currentPlayer ] += n;
		}
		markVisited();
	}

	/**
	 * Outside bonus mode every answer is counted: a correct one at position 0 with all six bits
	 * (63) ends in state 17, another correct one keeps the turn, a wrong one passes it. In bonus
	 * mode a correct answer with all six bits enters the bonus round (state 12) for 5000 per life
	 * left, a wrong one costs a life, and in the round every answer costs a life.
	 */
	public static final void resolveTurn()
	{
		if (bonusMode)
		{
			if (!playerBonus[ currentPlayer ])
			{
				if (isCorrectAnswer())
				{
					if ((playerData[ currentPlayer * 4 + 3 ] & 0x3f) == 63)
					{
						playerBonus[ currentPlayer ] = true;
						playerScore[ currentPlayer ] += playerLives[ currentPlayer ] * 5000;
						lastMessage = new StringBuffer().append( playerLives[ currentPlayer ] ).append( " x 5000" ).toString();
						requestState( 12 );
						selectedSlot = -1;
						playerData[ currentPlayer * 4 + 3 ] = 0;
						return;
					}
					requestState( 2 );
				} else
				{
					playerLives[ currentPlayer ]--;
					if (playerLives[ currentPlayer ] < 1)
					{
						requestState( 17 );
						return;
					}
					nextPlayer();
				}
			} else
			{
				playerLives[ currentPlayer ]--;
				if (playerLives[ currentPlayer ] < 1)
					requestState( 17 );
				else
					requestState( 14 );
			}
			return;
		}
		playerTotal[ currentPlayer ]++;
		if (isCorrectAnswer())
		{
			playerCorrect[ currentPlayer ]++;
			if (playerData[ currentPlayer * 4 + 2 ] == 0 && (playerData[ currentPlayer * 4 + 3 ] & 0x3f) == 63)
			{
				requestState( 17 );
				return;
			}
			requestState( 2 );
			return;
		}
		nextPlayer();
	}

	/**
	 * Outside bonus mode the game always goes to the ranking; otherwise the next player who is not
	 * done continues.
	 */
	public static final void nextPlayerOrEnd()
	{
		if (!bonusMode)
		{
			requestState( 19 );
			return;
		}
		for (int n = 0; n < playerCount; n++)
		{
			if (!playerDone[ n ])
			{
				nextPlayer();
				return;
			}
		}

		requestState( 19 );
	}

	/**
	 * Advances to the next player not yet done, counting a new round on wrap-around; at least one
	 * player must be not done or the loop never ends.
	 */
	public static final void nextPlayer()
	{
		do
		{
			if (currentPlayer < playerCount - 1)
			{
				currentPlayer++;
			} else
			{
				currentPlayer = 0;
				roundNumber++;
			}
		} while (playerDone[ currentPlayer ]);
		rollMoves();
		requestState( 2 );
	}

	/**
	 * Gives 1 to 6.
	 */
	public static final void rollMoves()
	{
		moveSteps = 1 + randomNonNegative() % 6;
	}

	/**
	 * Reads store "TRC_S" in the order saveState writes it; playerCount comes from the record
	 * before initState sizes the arrays.
	 */
	public static final boolean loadSave()
	{
		byte data[];
		if ((data = readRecord( "TRC_S" )) != null)
		{
			try
			{
				byteIn = new ByteArrayInputStream( data );
				dataIn = new DataInputStream( byteIn );
				playerCount = dataIn.readByte();
				initState();
				for (int i = 0; i < playerCount; i++)
				{
					playerNames[ i ] = dataIn.readUTF();
					playerDone[ i ] = dataIn.readBoolean();
					playerBonus[ i ] = dataIn.readBoolean();
					playerScore[ i ] = dataIn.readInt();
					playerLives[ i ] = dataIn.readByte();
					playerCorrect[ i ] = dataIn.readShort();
					playerTotal[ i ] = dataIn.readShort();
					playerData[ i * 4 ] = dataIn.readByte();
					playerData[ i * 4 + 1 ] = dataIn.readByte();
					playerData[ i * 4 + 2 ] = dataIn.readByte();
					playerData[ i * 4 + 3 ] = dataIn.readByte();
				}

				roundNumber = dataIn.readShort();
				bonusMode = dataIn.readBoolean();
				currentPlayer = dataIn.readByte();
				byteIn = null;
				dataIn = null;
				return true;
			} catch (Exception e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Written at every turn start (state 2). Values go out as bytes and shorts, so lives, squares
	 * and bits must fit a byte and answer counts a short; menu item 0 is then shown (flag 0).
	 */
	public static final void saveState()
	{
		try
		{
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( byteOut );
			dataOut.writeByte( playerCount );
			for (int i = 0; i < playerCount; i++)
			{
				dataOut.writeUTF( playerNames[ i ] );
				dataOut.writeBoolean( playerDone[ i ] );
				dataOut.writeBoolean( playerBonus[ i ] );
				dataOut.writeInt( playerScore[ i ] );
				dataOut.writeByte( playerLives[ i ] );
				dataOut.writeShort( playerCorrect[ i ] );
				dataOut.writeShort( playerTotal[ i ] );
				dataOut.writeByte( playerData[ i * 4 ] );
				dataOut.writeByte( playerData[ i * 4 + 1 ] );
				dataOut.writeByte( playerData[ i * 4 + 2 ] );
				dataOut.writeByte( playerData[ i * 4 + 3 ] );
			}

			dataOut.writeShort( roundNumber );
			dataOut.writeBoolean( bonusMode );
			dataOut.writeByte( currentPlayer );
			byte data[] = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			writeRecord( "TRC_S", data );
			dataTable[ 389 ] = 0;
			saveFound = true;
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Bonus mode goes to table 1 by score, otherwise to table 0 by percentage correct.
	 */
	public static final boolean submitScore()
	{
		if (bonusMode)
		{
			if (addScore( 1, playerNames[ currentPlayer ], playerScore[ currentPlayer ], 0, 0, null ) > -1)
				return true;
		} else
		{
			int i = playerCorrect[ currentPlayer ] * 100 / playerTotal[ currentPlayer ];
			if (addScore( 0, playerNames[ currentPlayer ], i, 0, 0, null ) > -1)
				return true;
		}
		return false;
	}

	/**
	 * Table 0 runs 80 down to 8, table 1 100000 down to 10000.
	 */
	public static final int defaultScore( int n, int n1 )
	{
		if (n == 0)
			return (10 - n1) * 8;
		if (n == 1)
			return (10 - n1) * 10000;
		return 0;
	}

	public static final int defaultScoreExtra( int n, int n1 )
	{
		return 0;
	}

	public static final String defaultName( int n, int n1 )
	{
		return "ACE";
	}

	/**
	 * Store "TRC_Q" holds, per slot, the current bank (0-5) and the questions used in it, one byte
	 * each.
	 */
	public static final void loadProgress()
	{
		byte data[];
		if ((data = readRecord( "TRC_Q" )) != null)
		{
			try
			{
				ByteArrayInputStream in = new ByteArrayInputStream( data );
				for (int i = 0; i < 6; i++)
				{
					slotProgress[ i ] = in.read();
					slotCounts[ i ] = in.read();
				}

				return;
			} catch (Exception e)
			{
				return;
			}
		}
	}

	public static final void saveProgress()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 6; i++)
		{
			out.write( slotProgress[ i ] );
			out.write( slotCounts[ i ] );
		}

		try
		{
			writeRecord( "TRC_Q", out.toByteArray() );
			return;
		} catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Moves slot n to its next of six banks, wrapping 5 to 0, frees the old bank's strings (not at
	 * start-up, when none are loaded yet) and loads the new one; bankTable[(n*6+bank)*2] is the
	 * string group and the entry after it the first question's id.
	 */
	public static final void advanceCategory( int n, boolean initial )
	{
		if (!initial)
			clearStrings( bankTable[ (n * 6 + slotProgress[ n ]) * 2 ] );
		slotProgress[ n ]++;
		if (slotProgress[ n ] > 5)
			slotProgress[ n ] = 0;
		loadStrings( bankTable[ (n * 6 + slotProgress[ n ]) * 2 ] );
		slotCounts[ n ] = 0;
		if (!initial)
			saveProgress();
	}

	/**
	 * Picks the slot: the next one in the bonus round, a random one at position 0, otherwise the
	 * square's own. slotCounts rises 1..9, then the bank advances and question 0 of the new bank
	 * is used; question k takes four strings from textBase, the question and three answers.
	 */
	public static final void pickQuestion()
	{
		rewardGranted = false;
		panelPage = 0;
		if (playerBonus[ currentPlayer ])
			selectedSlot++;
		else
		if (playerData[ currentPlayer * 4 + 2 ] == 0)
			selectedSlot = randomNonNegative() % 6;
		else
			selectedSlot = boardSquares[ playerData[ currentPlayer * 4 + 1 ] * 12 * 3 + playerData[ currentPlayer * 4 + 2 ] * 3 ];
		slotCounts[ selectedSlot ]++;
		if (slotCounts[ selectedSlot ] > 9)
			advanceCategory( selectedSlot, false );
		int n = slotProgress[ selectedSlot ];
		textBase = bankTable[ (selectedSlot * 6 + n) * 2 + 1 ] + slotCounts[ selectedSlot ] * 4;
		showTurnMessage();
		randomRoll = randomNonNegative() % 3;
	}

	/**
	 * The question text, left-aligned, in layout 2.
	 */
	public static final void showTurnMessage()
	{
		showPanel( new StringBuffer( "\u0014" ).append( strings[ textBase ] ).toString(), 2 );
	}

	/**
	 * Lists the three answers rotated by randomRoll: shown answer i is string
	 * textBase+1+(i+randomRoll)%3. Each answer starts a new paragraph so the highlight colours
	 * exactly one.
	 */
	public static final void showChoice()
	{
		skipRequested = false;
		panelPage = 0;
		showPanel( new StringBuffer( "\u00141. " ).append( strings[ textBase + 1 + randomRoll % 3 ] ).append( "\n\u00142. " ).append( strings[ textBase + 1 + (1 + randomRoll) % 3 ] ).append( "\n\u00143. " ).append( strings[ textBase + 1 + (2 + randomRoll) % 3 ] ).toString(), 3 );
		highlightIndex = 0;
		highlightColor = 15532172;
	}

	/**
	 * Correct only when the chosen shown answer is the first stored one; e.g. randomRoll 1: shown
	 * answer 2 is textBase+1+(3%3) = textBase+1, and (2+1)%3 == 0.
	 */
	public static final boolean isCorrectAnswer()
	{
		if (chosenAnswer != -1 && (chosenAnswer + randomRoll) % 3 == 0)
			return true;
		return false;
	}

	/**
	 * Draws sprites 1-14 at arcTable positions, last first, shifted so n acts as the centre;
	 * withTitle adds sprite 0 below them.
	 */
	public static final void drawLogo( int n, int n2, boolean withTitle )
	{
		for (int n3 = 13; n3 >= 0; n3--)
			drawSprite( 1 + n3, arcTable[ n3 * 2 ] + 13 + (n - 88), arcTable[ n3 * 2 + 1 ] + n2 + 1, 36, 0 );

		if (withTitle)
			drawSprite( 0, n, n2 + 38 - 9 + 2, 17, 0 );
	}

	/**
	 * Resets the intro clock, loads arcTable (28 shorts from byte 24 of "b0") and plays sound 0.
	 */
	public static final void initIntro()
	{
		introTime = 0;
		arcTable = readShortTable( 0, 24, 56, null );
		buildSinTable();
		playSound( 0, 128, 1 );
	}

	public static final int clampInt( int min, int max, int value )
	{
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}

	/**
	 * Blends n toward n1 by n2/n3: n when n2 is 0, n1 when n2 equals n3; e.g. lerp(0, 30, 600,
	 * 1200) = 15.
	 */
	public static final int lerp( int n, int n1, int n2, int n3 )
	{
		return (n1 * n2 + n * (n3 - n2)) / n3;
	}

	/**
	 * Timeline in ms: sprite 73 until 920, 74 until 1820, 75 until 3070, then the animated logo;
	 * after 9630 it queues key dataTable[4] on every frame.
	 */
	public static final void drawIntro()
	{
		if (introTime > 9630)
			gameInstance.keyPressed( dataTable[ 4 ] - 50 );
		graphics.setColor( 7191009 );
		graphics.fillRect( 0, 0, 176, 208 );
		if (introTime < 920)
			drawSprite( 73, 88, 104, 3, 0 );
		else
		if (introTime < 1820)
			drawSprite( 74, 88, 104, 3, 0 );
		else
		if (introTime >= 3070)
		{
			// Sprite 0 slides down 30 pixels during the last 1.2 s of the 5-second logo move,
			// clipped to a 30-pixel band below y 104.
			int i5 = lerp( 0, 30, clampInt( 0, 1200, introTime - 3070 - 5000 + 1200 ), 1200 );
			setClipRect( 0, 104, 176, 30 );
			drawSprite( 0, 88, 74 + i5, 17, 0 );
			setClipRect( 0, 0, 176, 208 );
			// Sprites 1-14 move over 5 s from wobbling points on sine curves to their arcTable
			// places.
			int n = clampInt( 0, 5000, introTime - 3070 );
			for (int j5 = 13; j5 >= 0; j5--)
				drawSprite( 1 + j5, 13 + lerp( 88 + (sinTable[ (150 + j5 * 26 + (introTime >> 4) + 90) % 360 ] >> 7), arcTable[ j5 * 2 ], n, 5000 ), 75 + lerp( 104 + (sinTable[ (150 + j5 * 20 + (introTime >> 4)) % 360 ] >> 7), arcTable[ j5 * 2 + 1 ], n, 5000 ), 36, 0 );

		} else
		{
			drawSprite( 75, 88, 104, 3, 0 );
		}
		// Uses frameDelta, which updateTimer computes even outside a game.
		introTime += frameDelta;
	}

	/**
	 * Asks for a loading paint when more than 100 ms passed since the last one; a lastTickMs ahead
	 * of elapsedMs, as after resetTimer, is pulled back so the next call paints.
	 */
	public static final void throttlePaint( int n, int n1 )
	{
		if (lastTickMs > elapsedMs)
			lastTickMs = elapsedMs - 1000;
		if (elapsedMs - lastTickMs > 100)
		{
			waitForPaint();
			lastTickMs = elapsedMs;
		}
	}

	/**
	 * Six 60-degree sectors of a circle, each shifted a little; spinTick moves the one highlighted
	 * sector each paint. Nothing is drawn until the sine table exists.
	 */
	public static final void drawSpinner()
	{
		int offsetX[] = new int[ 6 ];
		offsetX[ 0 ] = -2;
		offsetX[ 2 ] = 2;
		offsetX[ 3 ] = 2;
		offsetX[ 5 ] = -2;
		int offsetY[] = {
			1, 2, 1, -1, -2, -1
		};
		if (sinTable == null)
			return;
		graphics.setColor( 7191009 );
		graphics.fillRect( 0, 0, 176, 208 );
		for (int i = 0; i < 6; i++)
		{
			int n1 = i + spinTick;
			int n2 = -offsetY[ i ];
			int n3 = -offsetX[ i ];
			graphics.setColor( n1 % 6 == 0 ? 15532172 : 4606308 );
			graphics.fillArc( 55 + n3, 71 + n2, 66, 66, i * 60, 60 );
		}

		graphics.setColor( 0 );
		drawText( 0, strings[ 50 ], 87, 144, 17 );
		graphics.setColor( 4871806 );
		drawText( 0, strings[ 50 ], 88, 143, 17 );
		spinTick++;
	}

	/**
	 * Shows menu item 0 by setting its flag, dataTable[389], to 0 when a saved game exists.
	 */
	public static final void checkSaveExists()
	{
		if (readRecord( "TRC_S" ) != null)
			dataTable[ 389 ] = 0;
	}

	/**
	 * Options by item number: 16 and 15 set bonusMode on or off, open menu 17 and drop any save; 0
	 * continues the save; 26 and 10 leave the menus; 11 leaves them and ends the game.
	 */
	public static final void handleOption( int i )
	{
		if (i == 16)
			bonusMode = true;
		else
		if (i == 15)
			bonusMode = false;
		if (i == 16 || i == 15)
		{
			pushMenu( 17 );
			saveFound = false;
		}
		if (i == 26)
			finished = true;
		if (i == 0)
		{
			saveFound = true;
			finished = true;
		}
		if (i == 11)
		{
			finished = true;
			setGameOver();
		}
		if (i == 10)
			finished = true;
	}

	/**
	 * Title and logo above the menus; the top main menu shows the logo with its title sprite.
	 */
	public static final void drawHeader()
	{
		graphics.setColor( 7191009 );
		graphics.fillRect( 0, 0, 176, 208 );
		if (inGame)
		{
			graphics.setColor( 0xffffff );
			drawText( 1, strings[ menuTitleId ], 88, 49, 17 );
		}
		if (!inGame && !textMode)
		{
			if (menuStack[ menuDepth ] == 0)
			{
				drawLogo( 88, 5, true );
				return;
			}
			drawLogo( 88, 5, false );
			graphics.setColor( 0xffffff );
			drawText( 1, strings[ menuTitleId ], 88, 49, 17 );
		}
	}

	/**
	 * Entering menu 14 straight from menu 0 swaps sound 0 for sound 1; lastEventId remembers the
	 * last menu entered.
	 */
	public static final void handleEvent( int n )
	{
		if (n == 14 && lastEventId == 0)
		{
			stopSound( 0 );
			playSound( 1, 128, 1 );
		}
		lastEventId = n;
	}

	/**
	 * Same row format as scoreText with ". " after the rank, "%" on table 0 and a newline per row;
	 * ids other than 0 and 1 give null.
	 */
	public static final String highScoreText( int n )
	{
		if (n != 0 && n != 1)
			return null;
		loadScores( n );
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < 10; i++)
		{
			stringbuffer.append( '\u0014' );
			stringbuffer.append( scores[ i + 10 ] );
			stringbuffer.append( ". " );
			stringbuffer.append( scoreNames[ i ] );
			stringbuffer.append( '\u0015' );
			stringbuffer.append( scores[ i ] );
			if (n == 0)
				stringbuffer.append( "%" );
			stringbuffer.append( "\n" );
		}

		return stringbuffer.toString();
	}

	// fixed-point sine table (one entry per degree) built by recurrence
	public static final void buildSinTable()
	{
		if (sinTable != null)
			return;
		int cosines[] = new int[ 360 ];
		// Each step computes next = multiplier*current - previous in 2^30 fixed point, the
		// multiplier itself scaled by 2^30, filling the first quadrant.
		long previous = 1073741824L;
		long current = 1073578287L;
		// >>14 leaves 2^16 scale, e.g. 2^30 >> 14 = 65536.
		cosines[ 0 ] = (int)(previous >> 14);
		cosines[ 1 ] = (int)(current >> 14);
		for (int i = 2; i < 90; i++)
		{
			long next = (current * 2147156574L >> 30) - previous;
			cosines[ i ] = (int)(next >> 14);
			previous = current;
			current = next;
		}

		// The second quadrant mirrors the first with the sign flipped: entry 90+j is minus entry
		// 90-j.
		cosines[ 90 ] = 0;
		for (int j = 89; j > 0; j--)
			cosines[ j + 90 ] = -cosines[ 90 - j ];

		// -65536 is -1.0 at this scale; entries past 180 repeat 180-k.
		cosines[ 180 ] = -65536;
		for (int k = 179; k > 0; k--)
			cosines[ k + 180 ] = cosines[ 180 - k ];

		sinTable = new short[ 360 ];
		// Sine of a is the cosine of a+270 degrees; >>2 brings the scale to 2^14, so 16384 is 1.0.
		for (int angle = 0; angle < 360; angle++)
			sinTable[ angle ] = (short)(cosines[ (angle + 270) % 360 ] >> 2);
	}

	public GameScreen()
	{
		super( false );
	}

	/**
	 * Registers the single instance the static methods use and creates the game thread without
	 * starting it.
	 */
	public GameScreen( MidletMain midlet )
	{
		super( false );
		host = midlet;
		gameInstance = this;
		setFullScreenMode( true );
		gameThread = new Thread( this );
	}

	/**
	 * Built on first use by updateCrc.
	 */
	public static int crcTable[];

	/**
	 * CRC register of the chunk being written.
	 */
	public static int crc;

	/**
	 * Write position of the PNG being built in imageBuf.
	 */
	public static int pngPos;

	public static int pngLength;

	public static final byte ihdrType[] = "IHDR".getBytes();

	public static final byte plteType[] = "PLTE".getBytes();

	public static final byte trnsType[] = "tRNS".getBytes();

	public static final byte iendType[] = "IEND".getBytes();

	public static final byte idatType[] = "IDAT".getBytes();

	/**
	 * Colour tables of 5-6-5 values; entry 0 is left at 0 and is transparent in every PNG.
	 */
	public static short palettes[][];

	public static boolean paletteLoaded = false;

	/**
	 * Data of the chunk being written; its size bounds the stored-block length.
	 */
	public static byte chunkBuf[] = new byte[ 4096 ];

	/**
	 * Holds both the packed frame, at its end, and the PNG output, from index 0.
	 */
	public static byte imageBuf[] = new byte[ 33556 ];

	/**
	 * Untouched copy of the current frame, indexed from the frame start.
	 */
	public static byte frameCopy[] = new byte[ 33556 ];

	public static int blockOffset;

	public static int frameWidth;

	public static int frameHeight;

	/**
	 * Each sprite's base image followed by its transformed variants.
	 */
	public static Image images[] = new Image[ 86 ];

	/**
	 * Transform code of the image one slot later; 15 ends a sprite's list.
	 */
	public static int imageFlags[] = new int[ 86 ];

	public static int headerLength;

	public static boolean soundLoaded[];

	public static VolumeControl volumeControl;

	public static Player players[];

	/**
	 * Attached to every player; it ignores all events.
	 */
	public static PlayerListener playerListener = new PlayerListener()
	{
		public final void playerUpdate( Player player, String s, Object obj )
		{
		}
	};

	/**
	 * Id of the sound last started, -1 when none.
	 */
	public static int currentSound;

	public static boolean soundReady = false;

	public static Font fontBoldSmall = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );

	public static Font fontBoldMedium = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );

	public static Font fontBoldLarge = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );

	public static Font fontPlainSmall = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	/**
	 * Shadow colour for drawText's 0x200 flag.
	 */
	public static int textColor;

	/**
	 * With lastFontFrame and lastGraphics, lets applyFont skip repeated setFont calls.
	 */
	public static int lastFontId = -1;

	public static int lastFontFrame = -1;

	public static Graphics lastGraphics = null;

	public static int clipX = 0;

	public static int clipY = 0;

	public static int clipWidth = 176;

	public static int clipHeight = 208;

	public static int frameCount;

	/**
	 * Smoothed milliseconds since startMs.
	 */
	public static int elapsedMs;

	/**
	 * Game clock; advances only during active play that is not frozen.
	 */
	public static int gameTimeMs;

	public static int frameDelta;

	public static boolean blinkOn;

	public static int blinkTimerMs;

	public static boolean timerFrozen;

	public static int nowMs;

	public static int lastNowMs;

	public static int sampleCount;

	public static int averageFrame;

	public static int startMs;

	/**
	 * Last four raw timestamps, oldest first.
	 */
	public static int frameTimes[] = new int[ 4 ];

	public static byte options[];

	/**
	 * Entries 0.. give string resource numbers, entries from 39 sound types.
	 */
	public static byte itemTypes[];

	/**
	 * Table from resource "i"; sections used here start at 39 string groups, 79 character map,
	 * 176/182/188 image groups and slots, 265/267/269 sounds, 280 menu records, 369 menu index,
	 * 387 menu items in fours.
	 */
	public static short dataTable[];

	/**
	 * Entries 0.. give string group offsets, from 39 image record sizes, from 116 sound offsets,
	 * from 127 sound sizes.
	 */
	public static int dataSizes[];

	public static boolean initialized;

	public static byte savedVolume;

	public static boolean showingLoading;

	public static int loadingDots;

	public static DataInputStream dataStream;

	/**
	 * All strings by global id; null marks a group that is not loaded.
	 */
	public static String strings[] = new String[ 1525 ];

	/**
	 * Key events queued by the UI thread for processKeys, as 0-109 after the +50 shift, with
	 * keyDown telling press from release.
	 */
	public static int[] keyQueue = new int[ 20 ];

	public static boolean keyHeld[] = new boolean[ 110 ];

	public static boolean keyDown[] = new boolean[ 20 ];

	public static int keyCount = 0;

	public static boolean inputPending;

	/**
	 * Graphics of the paint in progress; the drawing helpers use it, so they only work inside
	 * paint.
	 */
	public static Graphics graphics;

	public static boolean repaintPending = false;

	/**
	 * True once the last requested paint has run.
	 */
	public static boolean painted;

	public static boolean waitingForText = false;

	public static Command textCommand;

	public static ByteArrayOutputStream byteOut;

	public static DataOutputStream dataOut;

	public static ByteArrayInputStream byteIn;

	public static DataInputStream dataIn;

	public static boolean inGame;

	public static boolean gameActive;

	public static boolean loadingScreen;

	public static boolean hidden;

	public static boolean repaintNeeded;

	public static MidletMain host;

	/**
	 * Cleared to stop run.
	 */
	public static Thread gameThread;

	public static GameScreen gameInstance;

	public static int lastInputMs;

	/**
	 * The idle game thread waits on it and keyPressed notifies it.
	 */
	public static Object inputLock = new Object();

	public static boolean pauseRequested;

	public static boolean idle;

	public static boolean finished;

	public static boolean titleScreen;

	public static boolean textMode;

	public static boolean introPlayed;

	public static boolean menuInited;

	public static int selectedOption;

	public static String messageText;

	/**
	 * Menus entered, up to 5 deep; menuPosStack keeps each one's cursor.
	 */
	public static int menuStack[] = new int[ 5 ];

	public static int menuPosStack[] = new int[ 5 ];

	/**
	 * Item numbers of the current list menu, at most 8.
	 */
	public static int menuItems[] = new int[ 8 ];

	public static int menuDepth;

	public static int menuCursor;

	public static int menuCount;

	public static int menuType;

	public static int menuTitleId;

	public static int scrollOffset;

	public static String bodyText;

	public static int pendingMenu;

	public static int pendingGameMenu;

	public static int textScroll;

	public static int visibleRows;

	public static String playerNames[];

	public static int nameCursor;

	public static int nameMode;

	public static int nameScroll;

	public static int nameRows;

	public static int playerCount;

	public static int maxPlayers;

	public static int pageIndex;

	public static int scoreSlot;

	public static int scores[];

	public static String scoreNames[];

	public static int linesPerPage;

	public static int lineCount;

	public static int pageCount;

	public static int maxScroll;

	/**
	 * wrapText output per line: alignment flag (-65535 for label/value), text, value, and
	 * paragraph number in lineColor.
	 */
	public static int lineFlags[] = new int[ 100 ];

	public static String lineText[] = new String[ 100 ];

	public static String lineValue[] = new String[ 100 ];

	public static byte lineColor[];

	public static int highlightIndex;

	public static int highlightColor;

	public static boolean wrapReady;

	public static int wrapWidth;

	public static int pendingId;

	public static int pendingX;

	public static int pendingY;

	public static String pendingText;

	public static int secondOfDay;

	public static int dayValue;

	public static int monthValue;

	public static int yearValue;

	public static String dateBuffer;

	/**
	 * Zone offset in seconds; -1 until first needed.
	 */
	public static int tzOffset;

	public static Random random;

	public static short[] slotOffsets;

	/**
	 * Six sectors of twelve squares, three shorts each: slot, x, y.
	 */
	public static short[] boardSquares;

	public static int animX;

	public static int animY;

	public static int targetX;

	public static int targetY;

	public static int startX;

	public static int startY;

	/**
	 * Candidate destinations as (sector, position) pairs, up to 10.
	 */
	public static int[] pathData;

	public static int pathCount;

	public static int specialCount;

	/**
	 * Move preview: sectors at 0-5, positions at 6-11.
	 */
	public static int[] moveQueue;

	public static int scrollIndex;

	public static int camX;

	public static int camY;

	public static boolean hasBody;

	public static int panelLeft;

	public static int panelTop;

	public static int panelWidth;

	public static int panelHeight;

	public static int titleMargin;

	public static int textY;

	public static int targetCamX;

	public static int targetCamY;

	public static int startCamX;

	public static int startCamY;

	public static long moveStartMs;

	public static int spinFrame;

	public static int spinX;

	public static int spinY;

	public static int slotWidth;

	public static boolean skipRequested;

	public static String lastMessage;

	public static boolean saveFound;

	public static boolean bonusMode;

	public static int roundNumber;

	public static int currentPlayer;

	public static int panelPage;

	public static int chosenAnswer;

	public static long stateStartMs;

	public static int pathIndex;

	public static int moveSteps;

	public static boolean rewardGranted;

	/**
	 * Four ints per player: index, sector, position, slot bits.
	 */
	public static int[] playerData;

	public static int[] playerScore;

	public static int[] playerLives;

	public static int[] playerCorrect;

	public static int[] playerTotal;

	public static boolean[] playerDone;

	public static boolean[] playerBonus;

	public static boolean gameOver;

	/**
	 * State to enter when waitUntilMs passes, -1 for none.
	 */
	public static int pendingState;

	public static int state;

	public static long waitUntilMs;

	public static long waitStartMs;

	/**
	 * State to switch to on the next updateGame, 0 for none.
	 */
	public static int nextState;

	public static long stateEnterMs;

	public static boolean keyLock;

	public static boolean actionLock;

	/**
	 * Per slot and bank: string group and first question id.
	 */
	public static short[] bankTable;

	/**
	 * Current bank of each slot, with slotCounts the questions used in it.
	 */
	public static int[] slotProgress;

	public static int[] slotCounts;

	public static int selectedSlot;

	public static int textBase;

	/**
	 * Rotation 0-2 of the shown answers.
	 */
	public static int randomRoll;

	public static int introTime;

	public static short[] arcTable;

	public static int lastTickMs;

	public static int spinTick;

	public static int lastEventId;

	/**
	 * Sine per degree, 16384 being 1.0.
	 */
	public static short[] sinTable;

}
