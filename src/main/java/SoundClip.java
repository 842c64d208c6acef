import java.io.InputStream;

import javax.microedition.media.Player;

/**
 * A player together with its MIME type and source stream. All fields start null.
 */
public final class SoundClip
{	
	 public String mimeType;
	 public Player player;
	 public InputStream stream;	
}
