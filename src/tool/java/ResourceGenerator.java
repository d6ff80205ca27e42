import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the resource files that GameScreen reads ("i", "l0".."l6", "b0", "p", "g0".."g5" and
 * "s") from the readable data in src/main/data. The Maven build runs it before the tests and
 * the packaging: java ResourceGenerator.java DATA_DIR OUTPUT_DIR
 */
public final class ResourceGenerator
{

	public static void main( String[] args )
		throws IOException
	{
		dataDir = new File( args[ 0 ] );
		outDir = new File( args[ 1 ] );
		outDir.mkdirs();
		// buildStrings must run before buildBoard, which writes the bankTable that buildStrings
		// fills into "b0".
		buildStrings();
		buildTables();
		buildBoard();
		buildArt();
		buildSounds();
		// "i" holds 50 bytes of itemTypes, 495 shorts of dataTable and 138 ints of dataSizes:
		// 50+990+552 = 1592 bytes. It is written last because every build step fills these arrays.
		DataOutputStream out = new DataOutputStream( new FileOutputStream( new File( outDir, "i" ) ) );
		out.write( itemTypes );
		for (int n = 0; n < dataTable.length; n++)
			out.writeShort( dataTable[ n ] );
		for (int n = 0; n < dataSizes.length; n++)
			out.writeInt( dataSizes[ n ] );
		out.close();
	}

	/**
	 * The data lines of a file split at white space, without comments and blank lines.
	 */
	public static final List<String[]> readLines( String name )
		throws IOException
	{
		List<String[]> lines = new ArrayList<String[]>();
		for (String line : Files.readAllLines( new File( dataDir, name ).toPath(), StandardCharsets.UTF_8 ))
		{
			// A line counts as a comment only when '#' is in its first column.
			if (line.trim().length() > 0 && !line.startsWith( "#" ))
				lines.add( line.trim().split( "\\s+" ) );
		}
		return lines;
	}

	/**
	 * Reads "A-B" as { A, B }.
	 */
	public static final int[] readRange( String s )
	{
		// The search starts at index 1 so that a leading minus is not taken for the dash: "-3-5"
		// gives { -3, 5 }. A value with no dash after its first character throws.
		int dash = s.indexOf( '-', 1 );
		return new int[]{ Integer.parseInt( s.substring( 0, dash ) ), Integer.parseInt( s.substring( dash + 1 ) ) };
	}

	/**
	 * Reads "group G FIRST-LAST" into the group's count at dataTable[countSlot+G] and its first
	 * member at dataTable[firstSlot+G], and returns the range.
	 */
	public static final int[] readGroup( String[] words, int countSlot, int firstSlot )
	{
		int group = Integer.parseInt( words[ 1 ] );
		int[] range = readRange( words[ 2 ] );
		// "group 1 3-7" stores the count 5 and the first member 3.
		dataTable[ countSlot + group ] = (short)(range[ 1 ] - range[ 0 ] + 1);
		dataTable[ firstSlot + group ] = (short)range[ 0 ];
		return range;
	}

	public static final void writeFile( String name, byte[] data )
		throws IOException
	{
		Files.write( new File( outDir, name ).toPath(), data );
	}

	/**
	 * Lays out the string banks in id order: text banks from strings.txt and generated question
	 * banks. Text banks go to the file l0, the six question banks of category c to l(c+1). Fills
	 * the bank bounds, the character map, the banks' files and offsets, and bankTable.
	 */
	public static final void buildStrings()
		throws IOException
	{
		String[] strings = new String[ 1525 ];
		List<int[]> banks = new ArrayList<int[]>();
		List<String> templates = new ArrayList<String>();
		int next = 0;
		int[] bank = null;
		for (String line : Files.readAllLines( new File( dataDir, "strings.txt" ).toPath(), StandardCharsets.UTF_8 ))
		{
			// strings.txt is read raw, not through readLines, so that the tab and the spaces
			// inside a string's text are kept.
			if (line.startsWith( "#" ) || line.length() == 0)
				continue;
			String[] words = line.split( " " );
			if (words[ 0 ].equals( "bank" ))
			{
				int[] range = readRange( words[ 2 ] );
				// Banks must be contiguous and in file order: each starts where the previous one
				// ended.
				if (range[ 0 ] != next)
					throw new IOException( "bank " + words[ 1 ] + " must start at string " + next );
				// The bank is { id, first, end exclusive }, so "bank 2 10-19" gives { 2, 10, 20 }.
				bank = new int[]{ Integer.parseInt( words[ 1 ] ), range[ 0 ], range[ 1 ] + 1 };
				banks.add( bank );
				next = bank[ 2 ];
				// Ids without a line stay empty, not null, and are written with length 0.
				for (int n = bank[ 1 ]; n < bank[ 2 ]; n++)
					strings[ n ] = "";
			} else
			if (words[ 0 ].equals( "questions" ))
			{
				int[] range = readRange( words[ 1 ] );
				// A question bank has a fourth field, which a text bank lacks.
				for (int b = range[ 0 ]; b <= range[ 1 ]; b++)
				{
					// Each question bank takes the next 40 string ids.
					banks.add( new int[]{ b, next, next + 40, 0 } );
					next += 40;
				}
			} else
			{
				int tab = line.indexOf( '\t' );
				String text = line.substring( tab + 1 ).replace( "\\n", "\n" );
				// A line starting with a digit is an id, a tab and the text, and the id must lie
				// in the last bank declared. Any other line is a question template.
				if (Character.isDigit( line.charAt( 0 ) ))
				{
					int id = Integer.parseInt( line.substring( 0, tab ) );
					if (id < bank[ 1 ] || id >= bank[ 2 ])
						throw new IOException( "string " + id + " is outside its bank" );
					strings[ id ] = text;
				} else
				{
					templates.add( text );
				}
			}
		}
		if (next > strings.length)
			throw new IOException( "the banks hold " + next + " strings, more than " + strings.length );
		// A byte v of an "l" file is the character dataTable[79+v]: 0 is a line break, 1..95 are
		// the printable ASCII characters.
		dataTable[ 79 ] = '\n';
		// Byte v = ch - 31, so ' ' (32) is 1 and '~' (126) is 95, which fills dataTable[80..174].
		for (int c = ' '; c <= '~'; c++)
			dataTable[ 79 + c - 31 ] = (short)c;

		ByteArrayOutputStream[] files = new ByteArrayOutputStream[ 7 ];
		for (int k = 0; k < files.length; k++)
			files[ k ] = new ByteArrayOutputStream();
		int question = 0;
		for (int n = 0; n < banks.size(); n++)
		{
			bank = banks.get( n );
			if (bank[ 0 ] != n)
				throw new IOException( "bank " + bank[ 0 ] + " is out of order" );
			// Bank n's strings run from dataTable[39+n] to dataTable[40+n]-1, and the entry after
			// the last bank holds the end.
			dataTable[ 39 + n ] = (short)bank[ 1 ];
			int file = 0;
			if (bank.length > 3)
			{
				// The question banks of category c are steps 0..5 of bankTable; %1 is the category's
				// name (strings 76..81, as drawSmallText shows it) and %2 the question's number.
				int category = question / 6;
				int step = question % 6;
				file = 1 + category;
				bankTable[ question * 2 ] = (short)n;
				bankTable[ question * 2 + 1 ] = (short)bank[ 1 ];
				for (int q = 0; q < 40; q++)
				{
					// Templates cycle by q%4, so at least four are needed. Step s numbers its
					// questions 10s+1..10s+10, four strings each. For example, step 2 with q=39
					// gives 30.
					String text = templates.get( q % 4 ).replace( "%1", strings[ 76 + category ] );
					strings[ bank[ 1 ] + q ] = text.replace( "%2", String.valueOf( step * 10 + q / 4 + 1 ) );
				}
				question++;
			}
			itemTypes[ n ] = (byte)file;
			// The bank's offset within its "l" file is taken before its strings are appended.
			dataSizes[ n ] = files[ file ].size();
			for (int id = bank[ 1 ]; id < bank[ 2 ]; id++)
			{
				String text = strings[ id ];
				// The length takes one byte when under 255. Otherwise it is 255 and then two
				// big-endian bytes: 300 characters are written as 255, 1, 44.
				if (text.length() < 255)
				{
					files[ file ].write( text.length() );
				} else
				{
					files[ file ].write( 255 );
					files[ file ].write( text.length() >> 8 );
					files[ file ].write( text.length() & 0xff );
				}
				for (int c = 0; c < text.length(); c++)
				{
					char ch = text.charAt( c );
					if (ch == '\n')
						files[ file ].write( 0 );
					else
					if (ch >= ' ' && ch <= '~')
						files[ file ].write( ch - 31 );
					else
						throw new IOException( "string " + id + " has a character outside the map" );
				}
			}
		}
		dataTable[ 39 + banks.size() ] = (short)next;
		for (int k = 0; k < files.length; k++)
			writeFile( "l" + k, files[ k ].toByteArray() );
	}

	/**
	 * Keys, menu items and menus from tables.txt. Menu records are packed from dataTable[280] on
	 * and each menu's offset is kept in dataTable[369+id].
	 */
	public static final void buildTables()
		throws IOException
	{
		int record = 0;
		for (String[] words : readLines( "tables.txt" ))
		{
			if (words[ 0 ].equals( "keys" ))
			{
				int slot = Integer.parseInt( words[ 1 ] );
				for (int n = 2; n < words.length; n++)
				{
					// A one-character name uses its character code, and the other names map to
					// -1-index, UP to -1 and SOFT2 to -7. Each is stored plus 50: 'A' is stored as
					// 115 and UP as 49.
					int code = words[ n ].length() == 1 ? words[ n ].charAt( 0 ) : -1 - indexOf( KEY_NAMES, words[ n ] );
					dataTable[ slot + n - 2 ] = (short)(code + 50);
				}
			} else
			if (words[ 0 ].equals( "item" ))
			{
				int id = Integer.parseInt( words[ 1 ] );
				for (int n = 0; n < 4; n++)
					dataTable[ 387 + id * 4 + n ] = Short.parseShort( words[ 2 + n ] );
			} else
			if (words[ 0 ].equals( "menu" ))
			{
				// A menu's offset is counted from dataTable[280].
				dataTable[ 369 + Integer.parseInt( words[ 1 ] ) ] = (short)record;
				List<String> fields = new ArrayList<String>();
				fields.add( String.valueOf( indexOf( MENU_TYPES, words[ 3 ] ) ) );
				fields.add( words[ 2 ] );
				if (words[ 3 ].equals( "list" ))
					fields.add( String.valueOf( words.length - 4 ) );
				for (int n = 4; n < words.length; n++)
				{
					fields.add( words[ n ] );
					// The names page keeps one unused short before its confirm item.
					if (words[ 3 ].equals( "names" ) && n == 4)
						fields.add( "0" );
				}
				// 89 shorts span dataTable[280..368], so records cannot run into the offsets at
				// 369. The check comes before writing, so a menu that does not fit writes nothing.
				if (record + fields.size() > 89)
					throw new IOException( "the menu records do not fit in dataTable[280..368]" );
				for (int n = 0; n < fields.size(); n++)
					dataTable[ 280 + record++ ] = Short.parseShort( fields.get( n ) );
			}
		}
	}

	/**
	 * The four short tables of "b0": slotOffsets, arcTable, bankTable and boardSquares, the squares'
	 * positions worked out from the radius and angles in board.txt.
	 */
	public static final void buildBoard()
		throws IOException
	{
		short[] slots = new short[ 12 ];
		short[] arc = new short[ 28 ];
		// 6 spokes × 12 points × 3 shorts (frame, x, y) make 216.
		short[] frames = new short[ 216 ];
		double radius = 0;
		double first = 0;
		double rim = 0;
		for (String[] words : readLines( "board.txt" ))
		{
			if (words[ 0 ].equals( "radius" ))
				radius = Double.parseDouble( words[ 1 ] );
			else
			if (words[ 0 ].equals( "first" ))
				first = Double.parseDouble( words[ 1 ] );
			else
			if (words[ 0 ].equals( "rim" ))
				rim = Double.parseDouble( words[ 1 ] );
			else
			if (words[ 0 ].equals( "slots" ))
				readShorts( words, slots );
			else
			if (words[ 0 ].equals( "arc" ))
				readShorts( words, arc );
			else
			if (words[ 0 ].equals( "spoke" ))
			{
				int r = Integer.parseInt( words[ 1 ] );
				for (int p = 0; p < 12; p++)
				{
					// Points 0..6 move outward by radius/6 each, and later points stay on the rim
					// and turn by rim degrees a step. With radius 60, point 3 lies at distance 30.
					double angle = Math.toRadians( first + 60 * r + rim * Math.max( 0, p - 6 ) );
					double distance = radius * Math.min( p, 6 ) / 6;
					frames[ r * 36 + p * 3 ] = Short.parseShort( words[ 2 + p ] );
					frames[ r * 36 + p * 3 + 1 ] = (short)Math.round( distance * Math.cos( angle ) );
					frames[ r * 36 + p * 3 + 2 ] = (short)Math.round( distance * Math.sin( angle ) );
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// "b0" holds 12+28+72+216 = 328 shorts, which is 656 bytes.
		short[][] tables = { slots, arc, bankTable, frames };
		for (int t = 0; t < tables.length; t++)
			for (int n = 0; n < tables[ t ].length; n++)
				out.writeShort( tables[ t ][ n ] );
		writeFile( "b0", bytes.toByteArray() );
	}

	/**
	 * Reads the numbers after a line's first word into table.
	 */
	public static final void readShorts( String[] words, short[] table )
	{
		// The line needs at least table.length numbers after its first word, and any extra numbers
		// are ignored.
		for (int n = 0; n < table.length; n++)
			table[ n ] = Short.parseShort( words[ 1 + n ] );
	}

	/**
	 * The palettes "p" and the image groups "g0".."g5" from art.txt: each sprite is packed as
	 * width, height, palette, one palette index per pixel and its transform codes. Fills the
	 * frames' lengths, the image slots and the groups.
	 */
	public static final void buildArt()
		throws IOException
	{
		ByteArrayOutputStream palettes = new ByteArrayOutputStream();
		DataOutputStream paletteOut = new DataOutputStream( palettes );
		List<String[]> paletteLines = new ArrayList<String[]>();
		byte[][] frames = new byte[ 77 ][];
		int[] variants = new int[ 77 ];
		for (String[] words : readLines( "art.txt" ))
		{
			if (words[ 0 ].equals( "palette" ))
				paletteLines.add( words );
			else
			if (words[ 0 ].equals( "sprite" ))
			{
				int[] range = readRange( words[ 1 ] );
				int width = Integer.parseInt( words[ 2 ] );
				int height = Integer.parseInt( words[ 3 ] );
				int end = words.length;
				List<String> codes = new ArrayList<String>();
				for (int n = 4; n < words.length; n++)
				{
					// Words before "variants" are one colour per sprite, and the last is reused
					// when there are too few. Words after it are transform codes shared by every
					// sprite of the line.
					if (words[ n ].equals( "variants" ))
						end = n;
					else
					if (n > end)
						codes.add( words[ n ] );
				}
				for (int sprite = range[ 0 ]; sprite <= range[ 1 ]; sprite++)
				{
					int colour = Integer.parseInt( words[ Math.min( 4 + sprite - range[ 0 ], end - 1 ) ] );
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream( bytes );
					out.writeShort( width );
					out.writeShort( height );
					// Every sprite uses palette 0, and each pixel has the same colour index.
					out.writeByte( 0 );
					for (int n = 0; n < width * height; n++)
						out.writeByte( colour );
					out.writeByte( codes.size() );
					for (int n = 0; n < codes.size(); n++)
						out.writeByte( Integer.parseInt( codes.get( n ) ) );
					frames[ sprite ] = bytes.toByteArray();
					variants[ sprite ] = codes.size();
				}
			} else
			if (words[ 0 ].equals( "group" ))
			{
				// A group copies frames that already exist, so its sprites must be defined earlier
				// in art.txt.
				int[] range = readGroup( words, 176, 182 );
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int sprite = range[ 0 ]; sprite <= range[ 1 ]; sprite++)
					bytes.write( frames[ sprite ] );
				writeFile( "g" + words[ 1 ], bytes.toByteArray() );
			}
		}
		// A sprite with k variants takes k+1 image slots in a row.
		int slot = 0;
		// Every sprite 0..76 must be defined, since each frame's length is read here.
		for (int sprite = 0; sprite < frames.length; sprite++)
		{
			// Variants 0, 2 and 1 give the slots 0, 1 and 4.
			dataTable[ 188 + sprite ] = (short)slot;
			dataSizes[ 39 + sprite ] = frames[ sprite ].length;
			slot += 1 + variants[ sprite ];
		}
		if (slot > 86)
			throw new IOException( "the sprites take " + slot + " image slots, more than 86" );
		// Each colour is written as RGB565.
		paletteOut.writeByte( paletteLines.size() );
		for (int p = 0; p < paletteLines.size(); p++)
		{
			String[] words = paletteLines.get( p );
			paletteOut.writeByte( words.length );
			for (int n = 1; n < words.length; n++)
			{
				int rgb = Integer.parseInt( words[ n ], 16 );
				// 0xff8000 becomes 0xf800 | 0x400 | 0 = 0xfc00.
				paletteOut.writeShort( (rgb >> 8 & 0xf800) | (rgb >> 5 & 0x7e0) | (rgb >> 3 & 0x1f) );
			}
		}
		writeFile( "p", palettes.toByteArray() );
	}

	/**
	 * The sounds of "s", back to back in table order, each a MIDI file of one track with a note
	 * an eighth long (48 of 96 ticks a quarter), and the sound groups.
	 */
	public static final void buildSounds()
		throws IOException
	{
		ByteArrayOutputStream sounds = new ByteArrayOutputStream();
		for (String[] words : readLines( "sounds.txt" ))
		{
			if (words[ 0 ].equals( "sound" ))
			{
				int sound = Integer.parseInt( words[ 1 ] );
				ByteArrayOutputStream track = new ByteArrayOutputStream();
				for (int n = 3; n < words.length; n++)
				{
					int key = Integer.parseInt( words[ n ] );
					// Each note is a note-on at velocity 100 followed 48 ticks later by a
					// note-off. Keys must be 0..127 to be valid MIDI data bytes.
					track.write( new byte[]{ 0, (byte)0x90, (byte)key, 100, 48, (byte)0x80, (byte)key, 0 } );
				}
				// The end-of-track meta event closes the track.
				track.write( new byte[]{ 0, (byte)0xff, 0x2f, 0 } );
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream( bytes );
				out.writeBytes( "MThd" );
				out.writeInt( 6 );
				// The header is format 1 with one track and a division of 96 ticks per quarter.
				out.writeShort( 1 );
				out.writeShort( 1 );
				out.writeShort( 96 );
				out.writeBytes( "MTrk" );
				out.writeInt( track.size() );
				track.writeTo( out );
				// Sound ids run 0..10, the range the sound parts of itemTypes and dataSizes hold.
				itemTypes[ 39 + sound ] = Byte.parseByte( words[ 2 ] );
				dataTable[ 269 + sound ] = (short)sound;
				// Offsets follow the order of the lines in sounds.txt, not the order of the ids.
				dataSizes[ 116 + sound ] = sounds.size();
				dataSizes[ 127 + sound ] = bytes.size();
				bytes.writeTo( sounds );
			} else
			if (words[ 0 ].equals( "group" ))
			{
				// Counts go to 265+G and first members to 267+G, so G must be 0 or 1.
				readGroup( words, 265, 267 );
			}
		}
		writeFile( "s", sounds.toByteArray() );
	}

	public static final int indexOf( String[] names, String name )
		throws IOException
	{
		for (int n = 0; n < names.length; n++)
			if (names[ n ].equals( name ))
				return n;
		throw new IOException( "unknown name " + name );
	}

	/**
	 * Key names in the order of their codes -1, -2, ...
	 */
	public static final String KEY_NAMES[] = { "UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2" };

	/**
	 * Menu type names in the order of their numbers.
	 */
	public static final String MENU_TYPES[] = { "list", "text", "", "names" };

	public static File dataDir;

	public static File outDir;

	public static byte itemTypes[] = new byte[ 50 ];

	public static short dataTable[] = new short[ 495 ];

	/**
	 * 39 bank offsets, 77 sprite lengths, 11 sound offsets and 11 sound lengths make 138.
	 */
	public static int dataSizes[] = new int[ 138 ];

	public static short bankTable[] = new short[ 72 ];

}
