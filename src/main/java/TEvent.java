/**
 * Auto-reset signal: a FireEvent before the wait is not lost, and each wait clears it.
 */
public class TEvent
  {
  private boolean Fired=false;

  public synchronized void FireEvent()
    {
    Fired=true;
    notifyAll();
    }

  public synchronized void WaitForEvent(long ms)
    {
    if (!Fired)
      try
        {
        wait(ms);
        } catch (InterruptedException e) {}
    Fired=false;
    }
  }
