import java.io.InputStream;

import javax.microedition.media.Player;

/**
 * A player together with its locator and source stream. All fields start null.
 */
public final class SoundClip
{	
	 public String locator;
	 public Player player;
	 public InputStream stream;	
}
