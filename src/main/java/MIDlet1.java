import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet
  {
  public static MIDlet1      instance=null;
  public static Displayable1 Canvas=null;
  public static TCPMan       CPMan=null;

  protected void startApp()
    {
    if (instance!=null)
      return;
    instance=this;
    Canvas=new Displayable1();
    Canvas.addCommand(new Command("Exit",Command.EXIT,1));
    Canvas.setCommandListener(Canvas);
    }

  protected void pauseApp()
    {
    }

  protected void destroyApp(boolean unconditional)
    {
    if (Canvas!=null)
      Canvas.ShutDown();
    Canvas=null;
    }

  public static void quitApp()
    {
    //the worker thread may call this, and ShutDown joins it: so shut down on a thread of its own
    new Thread()
      {
      public void run()
        {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        }
      }.start();
    }
  }
