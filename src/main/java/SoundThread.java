import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

final class SoundThread implements Runnable
{
	private static volatile boolean	running	= false;
	
	private static volatile boolean pending = false;
	
	private static int soundId, slot, loops;

	/**
	 * Only the latest request is kept. A second call before the thread picks it up replaces the
	 * first. The thread takes the request under the same lock, so it never sees half of one, and a
	 * request made while it plays the previous one waits for its turn.
	 */
	public static synchronized void play(int id, int playerId, int loop)
	{
		soundId = id;
		slot = playerId;
		loops = loop;
		pending = true;
	}
	
	public static void stop()
	{
		running = false;
	}
	
	public static boolean loadSound(final int playerId, final int id)
	{
		try
		{
			FixedMath.players[playerId] = Manager.createPlayer(
					new ByteArrayInputStream(FixedMath.sounds[id]), FixedMath.types[FixedMath.typeIndex[id]]);
			
			if( FixedMath.players[playerId] == null ) return false;
			
			FixedMath.players[playerId].realize();
			
			// loadingSlot names the slot being prefetched. It is -1 otherwise, including after a
			// failure.
			FixedMath.loadingSlot = playerId;
			
			FixedMath.players[playerId].prefetch();
			
			FixedMath.loadingSlot = -1;
			
			return true;
		}
		catch (Exception localException)
		{
			FixedMath.loadingSlot = -1;
			
			try
			{
				if ( FixedMath.players[playerId] != null )
					FixedMath.players[playerId].close();
			} catch (Exception e) {}
			
			// A failed load leaves the slot empty, so the next play of it loads again.
			FixedMath.slotStates[playerId] = 0;
			FixedMath.soundIds[playerId] = -1;
			
			FixedMath.players[playerId] = null;
			
			System.gc();
			return false;
		}
	}
	
	@Override
	public void run()
	{
		running = true;
		
		while (running)
		{
			// The thread spins with yield until stop() clears running.
			if ( pending )
			{
				int soundId, slot, loops;
				synchronized (SoundThread.class)
				{
					soundId = SoundThread.soundId;
					slot = SoundThread.slot;
					loops = SoundThread.loops;
					pending = false;
				}
				try
				{
					// The slot is reused only when it holds the same sound and its state is 2 or
					// 3. Otherwise it is loaded again.
					if ( ( FixedMath.soundIds[slot] != soundId ) ||
						( ( FixedMath.slotStates[slot] != 2 ) && ( FixedMath.slotStates[slot] != 3 ) ) )
						FixedMath.loadSlot(soundId, slot);
					
					// If loading failed, the player is null and the request is dropped.
					if ( FixedMath.players[slot] != null )
					{
						try
						{
							FixedMath.slotLoops[slot] = loops;
							FixedMath.players[slot].setLoopCount(FixedMath.slotLoops[slot]);
							
							// sounds 1 to 4 loop ten times
							if((FixedMath.soundIds[slot] == 1) || (FixedMath.soundIds[slot] == 2) ||
								 (FixedMath.soundIds[slot] == 3) || (FixedMath.soundIds[slot] == 4))
								  FixedMath.players[slot].setLoopCount(10);
							
							FixedMath.players[slot].start();
						}
						catch(Exception e) {}
						
						// Set even when start throws, and a failing start is not retried.
						FixedMath.slotStates[slot] = 3;
					}
				}
				catch (Exception e) {}
			}
			else Thread.yield();
		}
	
	}
	
}
