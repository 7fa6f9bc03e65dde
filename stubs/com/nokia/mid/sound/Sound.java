/*
 * Plain stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, written from this game's
 * calls only (GameMIDlet.loadSounds and playSound); not the maker's code and not Nokia's.
 * It makes no sound: a sound counts as playing from play() until its data's duration has passed.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	/** Playing time of one pass, in milliseconds. */
	private final long duration;
	/** System.currentTimeMillis() at which the current play ends; 0 before any play. */
	private long endTime;

	/** type 1: tone data, 20 ms a byte; type 5: WAV, duration from its header. */
	public Sound( byte[] data, int type )
	{
		duration = type == 5 ? wavMillis( data ) : 20L * data.length;
	}

	public int getState()
	{
		return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
	}

	/** No audio output, so the gain changes nothing. */
	public void setGain( int gain )
	{
	}

	/** Plays the sound loops times; 0 loops forever, as the Nokia API has it. */
	public void play( int loops )
	{
		endTime = loops <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + duration * loops;
	}

	/** data chunk size * 1000 / byte rate of the "fmt " chunk; a broken header gives 0. */
	private static long wavMillis( byte[] d )
	{
		long rate = 0;
		for ( int p = 12; p + 8 <= d.length; )
		{
			long size = le( d, p + 4 );
			if ( is( d, p, "data" ) )
			{
				return rate > 0 ? size * 1000 / rate : 0;
			}
			if ( size > d.length )
			{
				break;
			}
			if ( is( d, p, "fmt " ) && p + 20 <= d.length )
			{
				rate = le( d, p + 16 );
			}
			p += 8 + (int) size + (int) ( size & 1 );
		}
		return 0;
	}

	private static boolean is( byte[] d, int p, String id )
	{
		return d[ p ] == id.charAt( 0 ) && d[ p + 1 ] == id.charAt( 1 ) && d[ p + 2 ] == id.charAt( 2 )
				&& d[ p + 3 ] == id.charAt( 3 );
	}

	private static long le( byte[] d, int p )
	{
		return ( d[ p ] & 0xFF ) | ( d[ p + 1 ] & 0xFF ) << 8 | ( d[ p + 2 ] & 0xFF ) << 16
				| ( d[ p + 3 ] & 0xFFL ) << 24;
	}
}
