import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import org.microemu.app.Headless;

//the reader in MicroEmulator's headless phone, in this JVM, on a card of its own under target/
public class Phone
  {
  public static File Card;

  //fresh: a new phone, else the one an earlier run left
  public static void Start(String name, boolean fresh) throws Exception
    {
    File home=new File("target/phones/"+name).getAbsoluteFile();
    if (fresh)
      Delete(home);
    // set before the emulator starts, so its .microemulator folder, with the card and the record
    // store, lands under this phone's home
    System.setProperty("user.home",home.getPath());
    Card=new File(home,".microemulator/filesystem/c");
    Card.mkdirs();
    new File(home,".microemulator/filesystem/e").mkdirs();
    Thread t=new Thread(() -> Headless.main(new String[]{"--usesystemclassloader","--rms","file",
      "--impl","org.microemu.cldc.file.FileSystem","--propertiesjad","bookreader.jad","MIDlet1"}));
    // daemon, so the emulator thread never keeps the JVM alive after the test ends
    t.setDaemon(true);
    t.start();
    WaitIdle();
    }

  private static void Delete(File f)
    {
    File[] files=f.listFiles();
    if (files!=null)
      for (File child : files)
        Delete(child);
    f.delete();
    }

  //the reader waits for a key: no task, no key, the loader done
  public static void WaitIdle() throws Exception
    {
    long until=System.currentTimeMillis()+20000;
    int quiet=0;
    // three idle checks in a row, about 150 ms; any busy check starts the count over
    while (quiet<3)
      {
      if (System.currentTimeMillis()>until)
        throw new AssertionError("reader not idle, task "+Displayable1.Task+"/"+Displayable1.TaskStep);
      Thread.sleep(50);
      boolean idle=(MIDlet1.Canvas!=null) && (Displayable1.PageLoader!=null) && (Displayable1.Task==0)
        && (Displayable1.KeyAction==0) && Displayable1.PageLoader.isIdle();
      quiet=idle ? quiet+1 : 0;
      }
    }

  //a key pressed on its own: presses closer than 500 ms page fast, as a held key does
  public static boolean Until(java.util.function.BooleanSupplier condition) throws Exception
    {
    // at most 100 polls of 50 ms, about 5 s; returns false on timeout rather than throwing
    for (int i=0; (i<100) && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    return condition.getAsBoolean();
    }

  public static void Key(int code) throws Exception
    {
    // 520 keeps a 20 ms margin over the 500 ms that would page fast
    while (System.currentTimeMillis()-Displayable1.LastKeyPress<520)
      Thread.sleep(20);
    MIDlet1.Canvas.keyPressed(code);
    Until(() -> Displayable1.KeyAction==0);
    Thread.sleep(300);
    }

  //the text form on screen: enters text, then OK or Back
  public static void Form(String text, boolean ok) throws Exception
    {
    Display display=Display.getDisplay(MIDlet1.instance);
    Until(() -> display.getCurrent() instanceof TextBox);
    TextBox box=(TextBox)display.getCurrent();
    box.setString(text);
    MIDlet1.Canvas.commandAction(new Command("",ok ? Command.OK : Command.BACK,1),box);
    }

  public static void Game(int action) throws Exception
    {
    Key(MIDlet1.Canvas.getKeyCode(action));
    }

  //a book on the card; its URL
  public static String Book(String name, byte[] text) throws Exception
    {
    FileOutputStream out=new FileOutputStream(new File(Card,name));
    out.write(text);
    out.close();
    // the card directory is the c root of file URLs
    return "file:///c/"+name;
    }

  public static String Words(int count)
    {
    StringBuilder sb=new StringBuilder();
    for (int i=0; i<count; i++)
      sb.append("word").append(i).append(i%40==39 ? "\n" : " ");
    return sb.toString();
    }

  public static void Open(String url) throws Exception
    {
    Displayable1.OpenFile(url);
    WaitIdle();
    }

  //an earlier run of the reader in a JVM of its own, on a new phone: it opens a book and pages twice, then
  //exits through the main menu's Exit ("exit") or ends without exiting ("crash"); where it stopped
  public static int RunBefore(String name, String mode) throws Exception
    {
    Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-Djava.awt.headless=true",
      "-cp",System.getProperty("java.class.path"),"Phone",name,mode).redirectErrorStream(true).start();
    java.io.BufferedReader in=new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
    int offset=-1;
    for (String line; (line=in.readLine())!=null; )
      if (line.startsWith("offset "))
        offset=Integer.parseInt(line.substring(7));
    p.waitFor();
    return offset;
    }

  public static void main(String[] args) throws Exception
    {
    Start(args[0],true);
    Open(Book("book.txt",Words(600).getBytes()));
    Game(Canvas.DOWN);
    WaitIdle();
    Game(Canvas.DOWN);
    WaitIdle();
    System.out.println("offset "+Displayable1.ReadOffsetStart);
    if (args[1].equals("crash"))
      Runtime.getRuntime().halt(0);
    Game(Canvas.FIRE);
    Game(Canvas.UP);
    Game(Canvas.FIRE);
    while (MIDlet1.Canvas!=null)
      Thread.sleep(50);
    System.exit(0);
    }
  }
