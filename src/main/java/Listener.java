/**
 * Callback taking a BaseScreen and an int index from that screen.
 */
public interface Listener
{
    public void handleEvent(BaseScreen screen, int index);
}
