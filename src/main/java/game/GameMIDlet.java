/*
 * Acts as the MIDlet entry point and as a store of static helpers shared by the game. On start it
 * shows the game screen, and on pause it moves an active game into the menu. Static helpers read
 * little-endian numbers from streams, pick random values and play Nokia sounds. Other helpers keep
 * a 12-byte save block in sync with the first record of one record store, and load strings, images
 * and sounds from resource packs. Each pack begins with a little-endian entry count and a table of
 * offsets, and every offset counts from the end of that table.
 */
package game;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet
{
	// screen
	GameScreen screen = new GameScreen( this );
	Display display = Display.getDisplay( this );
	// the random object
	public static Random random;
	
	static byte[] byteBuf = new byte[1];
	static byte[] shortBuf = new byte[2];
	static byte[] intBuf = new byte[4];
	
	public static int soundCount = 4;

	public static Sound[] sounds = new Sound[ soundCount ];
	public static int playingIndex = -1;

	/**
	 * Byte 1 switches sound on or off, because playSound returns at once when it is zero.
	 * syncSaveData writes only the first 12 bytes to the record store.
	 */
	public static byte[] saveData = {
		0x00, 0x01,
		0x00, 0x00, 0x00, 0x02,
		0x00, 0x00, 0x00, 0x02,
		0x00, 0x00
	};

	public static final String[] menuItems = 
	{
		"返回游戏",
		"新游戏",
		"继续",
		"声音 开",
		"最高分",
		"帮助",
		"关于",
		"退出",
		"声音 关",
	};
	
	public static final String[] attackNames =
	{
		"攻击一",
		"攻击二",
		"攻击三",
		"连击四",
		"跳跃",
		"跳踢",
		"跳踢二",
		"跳踢三",
		"冲击",
		"冲劈",
		"挑摔",
	};
	
	public static final String[] comboKeys = 
	{
		"7",
		"7+7",
		"7+7+7",
		"7+7+7+7",
		"5",
		"5+5",
		"5+5+5",
		"5+5+5+5",
		"前+前",
		"前+前+7",
		"7",
	};
	
	public static final String[] messages = 
	{
		"按任意键返回",
		"按任意键继续",
		"总击点数:",
		"剩余生命:",
		"最 高 分",
		"第     关完成",
		"技   能",
		"名 称",
		"按 键",
		"击 点",
		"掌 握",
		"是",
		"否",
		"孙悟空抢回了袈裟",
		"游戏结束",
		"连击点数:",
		"可取经的路才刚刚开始",
		"游戏结束",
	};
	
	public static final String[] chineseNumerals = 
	{
		"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"	
	};
	
	public GameMIDlet() 
	{
		random = new Random();
		// use the system time as the random seed
		random.setSeed( System.currentTimeMillis() );
	}
	
	/**
	 * Clearing keyAction keeps a held key from acting again after the game resumes, and the menu
	 * reopens with its cursor at the first item.
	 */
	protected final void pauseApp()
	{
		if ( screen.state == GameScreen.MODULE_GAME )
		{			
			screen.keyAction = 0;
			screen.state = GameScreen.MODULE_MENU;
			screen.menuCursor = 0;
			screen.menuMin = 0;
		}
	}
	
	protected final void startApp() throws MIDletStateChangeException 
	{
		display.setCurrent( screen );
	}
	
	protected final void destroyApp( boolean flag ) throws MIDletStateChangeException 
	{
		display.setCurrent( null );
		screen.running = false;
		screen.gameThread = null;
		notifyDestroyed();
	}
	
	/**
	 * A Java remainder takes the sign of the dividend, so a negative result is negated. For
	 * example, nextInt -7 with n 5 gives -2, which becomes 2, keeping results in 0..n-1.
	 */
	public static final int randomBelow( int n ) 
	{
		int a = random.nextInt() % n;
		if ( a < 0 )
			a = -a;
		return a;
	}
	
	public static final byte readByte( InputStream is ) throws IOException 
	{	
		is.read( byteBuf );
		return byteBuf[ 0 ];
	}
	
	public static final short readShort( InputStream is ) throws IOException 
	{
		is.read( shortBuf );
		// The first byte is the low byte. Bytes 0x34, 0x12 give 0x1234, and the high byte keeps
		// its sign.
		return (short)( ( shortBuf[ 1 ] << 8 ) | ( 0xFF & shortBuf[ 0 ] ) );
	}
	
	public static final int readInt( InputStream is ) throws IOException 
	{
		is.read( intBuf );
		return bytesToInt( intBuf, 0, 4 );
	}
	
	// little-endian, the highest byte keeps its sign
	public static final int bytesToInt( byte[] buf, int offset, int count ) 
	{
		int ret = 0;
		for ( int i = count - 1; i >= 0; i-- ) 
		{
			ret <<= 8;
			if ( i == count - 1 )
			{
				// The top byte is not masked, so its sign extension fills the upper bits. Bytes FF
				// FF FF FF give -1, and 02 00 00 00 give 2.
				ret |= buf[i + offset];
			}
			else
			{
				ret |= buf[i + offset] & 0xFF;
			}
		}
		return ret;
	}
	
	public static final void playSound( int index, int typeIgnored, int gain )
	{
		if ( sounds == null || saveData[ 1 ] == 0 
				|| sounds[ index ] == null )
		{
			return;
		}
		// A new sound starts only when no tracked sound is still playing, so sounds never cut each
		// other off. The first call sees playingIndex -1.
		if ( playingIndex<0 || sounds[ playingIndex ].getState() != Sound.SOUND_PLAYING )
		{
			playingIndex = index;
			sounds[ index ].setGain( gain );
			sounds[ index ].play( 1 );
		}
	}
	
	// 0 = load, 1 = save, 2 = clear
	public static final void syncSaveData( int type ) 
	{
		try
		{
			// Clearing changes only the in-memory block and touches no record. Byte 1 and bytes 2
			// to 5 are kept.
			if ( type == 2 ) 
			{
				saveData[ 0 ] = 0x00;
				saveData[ 6 ] = saveData[ 7 ] = saveData[ 8 ] = 0x00;
				saveData[ 9 ] = 0x02;
				saveData[ 10 ] = saveData[ 11 ] = 0x00;
				return;
			}
			// The store is created if it is missing, and only the first record found is used.
			RecordStore rs = RecordStore.openRecordStore( "TGSKASAYA", true );
			RecordEnumeration re = rs.enumerateRecords( null, null, false );
			if ( re.hasNextElement() )
			{
				int record = re.nextRecordId();
				if ( type == 0 )
				{
					// Loading replaces the whole array with the record's bytes, so its length
					// follows what was stored.
					saveData = rs.getRecord( record );
				}
				else if ( type == 1 ) 
				{
					rs.setRecord( record, saveData, 0, 12 );
				}
			}
			else 
			{
				if ( type == 0 ) 
				{
					// With no record yet, loading resets everything to defaults except byte 1.
					saveData[ 0 ] = 0x00;
					saveData[ 2 ] = saveData[ 3 ] = saveData[ 4 ] = 0x00;
					saveData[ 5 ] = 0x02; 
					saveData[ 6 ] = saveData[ 7 ] = saveData[ 8 ] = 0x00;
					saveData[ 9 ] = 0x02;
					saveData[ 10 ] = saveData[ 11 ] = 0x00;
				}
				else if ( type == 1 ) 
				{
					rs.addRecord( saveData, 0, 12 );
				}
			}
			re.destroy();
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
	
	public static final boolean loadTexts( int id, int offset, int count )
	{
		InputStream is;
		// index address
		int[] addr;
		// number of 16-bit characters in the section
		int len;
		
		String fn = "/res/string.bin";
		
		try 
		{
			is = fn.getClass().getResourceAsStream( fn );
			int cnt = GameMIDlet.readInt( is );
			addr = new int[ cnt ];
			for ( int i = 0; i < cnt; i++ )
				addr[ i ] = GameMIDlet.readInt( is );
			
			// Section length in 16-bit characters is the gap to the next index entry, so id must
			// be below cnt - 1.
			len = ( addr[ id + 1 ] - addr[ id ] ) / 2;
			is.skip( 2 + addr[ id ] );
			if ( id == 0 ) 
			{
				int index = 0;
				short n, rd;
				char[] buf = null;
				for ( int i = 0; i < len - 1; i++ )
				{
					rd = GameMIDlet.readShort( is );
					// '='
					if ( rd == 0x003D )
					{
						if ( --offset < 0 ) 
						{
							// two decimal digits give the text length
							rd = GameMIDlet.readShort( is );
							n = (short)( ( ( rd - 0x30 ) * 10 + GameMIDlet.readShort( is ) )- 0x30 );
							if ( buf == null ) 
							{
								buf = new char[ 35 ];
							}
							for ( int j = 0; j < n; j++ )
							{
								buf[ j ] = (char)GameMIDlet.readShort( is );
							}
							// This adds the two digits and n characters just read, so i keeps
							// tracking the position within the section.
							i += 2 + n;
							TileMap.messages[ index ] = new String( buf, 0, n );
							if ( --count <= 0 ) 
							{
								break;
							}
							index++;
						}
					}
				}
			}
			else 
			{
				// Any other section is read whole, except its last character, into messages slot
				// 4.
				char[] buf = new char[ len - 1 ];
				for ( int i = 0; i < len - 1; i++ )
				{
					buf[ i ] = (char)GameMIDlet.readShort( is );
				}
				TileMap.messages[ 4 ] = new String( buf );
			}
			is.close();
			is = null;
			System.gc();
		}
		catch ( Exception e ) 
		{
		}
		return true;
	}
	
	public static final Image loadImage( String fn, int n ) 
	{
		byte[] buf = GameMIDlet.readResource( fn, n );
		Image image = Image.createImage( buf, 0, buf.length );
		buf = null;
		System.gc();
		return image;
	}
	
	public static final void loadSounds()
	{
		for ( int i = 0; i < soundCount; i++ )
		{
			byte[] buf = GameMIDlet.readResource( "/res/sound.bin", i );
			if ( buf != null )
			{
				// Buffers shorter than 256 bytes are passed to Sound with type 1, and longer ones
				// with type 5.
				sounds[ i ] = new Sound( buf, buf.length < 256 ? 1 : 5 );
				buf = null;
			}
		}
	}
	
	static final InputStream openResource( String fn, int n )
	{
		InputStream is;
		int numRes, off = 0;
		try 
		{
			is = fn.getClass().getResourceAsStream( fn );
			
			// number of resources
			is.read( intBuf );
			numRes = GameMIDlet.bytesToInt( intBuf, 0, 4 );
			// The whole offset table is read even after entry n, so the following skip is measured
			// from the table's end.
			for ( int i = 0; i < numRes; i++ ) 
			{
				// get the offset
				is.read( intBuf );
				if ( i == n ) 
				{
					// start offset
					off = GameMIDlet.bytesToInt( intBuf, 0, 4 );
				}
			}
			is.skip( off );
			
			return is;
		}
		catch ( Exception e ) 
		{
		}
		return null;
	}
	
	static final byte[] readResource( String fn, int n ) 
	{
		InputStream is;
		int numRes, off = 0, len = 0;
		byte[] buf;
		
		try 
		{
			is = fn.getClass().getResourceAsStream( fn );
			
			// number of resources
			is.read( intBuf );
			numRes = GameMIDlet.bytesToInt( intBuf, 0, 4 );
			for ( int i = 0; i < numRes; i++ ) 
			{
				// get the offset
				is.read( intBuf );
				if ( i == n ) 
				{
					// start offset
					off = GameMIDlet.bytesToInt( intBuf, 0, 4 );
				}
				else if ( i == n + 1 )
				{
					// Length is the next entry's offset minus this one's. With offsets 0, 120, 300
					// and n = 1, off is 120 and len is 180. For the last entry len stays 0, and an
					// empty buffer comes back.
					len = GameMIDlet.bytesToInt( intBuf, 0, 4 ) - off;
				}
			}
			is.skip( off );
			
			buf = new byte[ len ];
			is.read( buf );
			is.close();
			
			return buf;
		}
		catch ( Exception e ) 
		{
		}
		return null;
	}
}
