package BY.microedition.media;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Hands platform requests to its MIDlet. A request that the phone cannot handle returns false
 * instead of throwing, so callers need no try.
 */
public class player
{
    private MIDlet midlet;

    public player(MIDlet midlet)
    {
      this.midlet = midlet;
    }

    public boolean platformRequest(String url)
    {
      try {
        return midlet.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
        return false;
      }
    }
}
