/*
 * Runs a full-screen text reader on a MIDP Canvas with two threads. The UI thread turns key
 * presses into KeyAction codes and Task numbers. A worker thread in run() acts as a state machine
 * over Task and TaskStep: it asks TPageLoader to render pages into cached images and copies them
 * into the off-screen ScreenImage, which paint() rotates onto the display. Nearly all state is
 * static and shared, and TaskAssignedEvent is fired after each change to wake the worker early.
 * The reading position, furthest offset, code page and ten bookmarks are kept per file in an index
 * file. jbInit() queues the title-screen task before it starts the worker.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Displayable1 extends Canvas implements Runnable, CommandListener
  {
  /**
   * Executes run(); ShutDown sets bExit, fires the event and joins it before the loader and files
   * are released.
   */
  private Thread       WorkerThread=null;
  /**
   * Becomes true only after the first file load finishes in task 6 step 1, and FatalError clears
   * it; ShutDown deletes the crash record and saves global options only while it is true.
   */
  private boolean      InitializedSucessfully=false;
  /**
   * Pixels already scrolled in slideshow mode 1, so each pass shifts the screen only by the
   * difference; it is reset to 0 when a transition starts in step 2.
   */
  private static int   lastScrollOffset;

  public  static TMyFile TextFile=null;
  public  static TMyFile IndexFile=null;
  public  static String  CurrentFileName="";

  /**
   * Byte offsets in TextFile of the start and end of the page on screen; paging shifts them, and
   * step 2 replaces them with the loader's cached values.
   */
  public  static int     ReadOffsetStart;
  public  static int     ReadOffsetEnd;
  /**
   * Highest start offset recorded, persisted right after the current offset in the index file.
   */
  public  static int     FurthestOffset;
  /**
   * Ten bookmark slots; BookMark and BookMarkText share an index, and both are written by
   * SaveFileOptions.
   */
  public  static int []  BookMark=new int[10];
  public  static String[] BookMarkText=new String[10];

  public  static int     ScreenWidth;
  public  static int     ScreenHeight;
  /**
   * Off-screen buffer in the current orientation; drawing into it happens under Common.screenLock,
   * and SetLandscapeMode replaces it together with ScreenGraphics.
   */
  public  static Image        ScreenImage;
  public  static Graphics     ScreenGraphics;

  public static TPageLoader PageLoader=null;

  /**
   * Further codes: 2 select, 4 cancel, 5 statistics, 7 goto, 8 special action. Codes 1 to 4 pass
   * through GetRotatedKey; the worker consumes them and resets the value to 0.
   */
  public  static byte    KeyAction=0; //1=up 3=down

  private long           ShowTitleTime;

  /**
   * Acceleration counter for held paging keys; it grows while presses arrive within 500 ms of each
   * other and drives the seek distance in paging step 0.
   */
  private int            RepeatCount=0;
  private long           RepeatExpireTime=System.currentTimeMillis();
  /**
   * Set by keyPressed for up/down and consumed by HandlePagingTrigger while the loader is still
   * busy, so a new key press can restart a page load.
   */
  private boolean        PagingKeyTrigger;
  /**
   * Allows the loading splash at most once per page load; step 2 re-arms it after a normal page
   * change.
   */
  private boolean        ShowLoadingSplashOnce=true;
  private static boolean bExit=false;
  /**
   * Lock held where both threads may change Task: the search start and abort, OpenFile and the
   * worker's snapshot of Task.
   */
  private static Integer TaskSync=new Integer(0);

  /**
   * Current job of the worker; TaskStep is its sub-step and is set back to 0 whenever a new Task
   * is assigned.
   */
  public  static int     Task;
  public  static int     TaskStep;
  private int            LastProgress;
  
  public static boolean  NeedReindex;
  public static boolean  BookmarksReturnToMenu;

  public  static String  LastSearchString;
  public  static int     SearchStartPos;
  /**
   * Time of the last accepted key; presses less than 50 ms later are dropped.
   */
  public  static long    LastKeyPress=System.currentTimeMillis();
  public  static long    LastUserActivity=System.currentTimeMillis();
  private long           WaitTime;
  public  static long    EyeGuardTime=System.currentTimeMillis();
         
  /**
   * When nonzero, the idle worker redraws the page once this time has passed, which removes splash
   * messages; tasks 18 to 20 use it as their delay too.
   */
  public  static long    RedrawPageTime=0;

  //0=no autopage, otherwise the selected g_AutoScrollSpeed slot (1..3)
	public	static long    NextPageTime=0;
   public  static int    PagingSpeed=0; 
             
  public  static byte    g_AutoSleep;
  public  static byte    g_EyeGuard;
  public  static byte    g_YSpacing;
  public  static boolean g_XSpacing;
  public  static byte    g_UpperCase;
  public  static byte    g_CodePage;
  public  static int     g_FontId;
  public  static byte    g_Light;
  public  static boolean g_TrimCRLF;
  public  static boolean g_TrimSpaces;
  public  static boolean g_RemoveCuts;
  public  static boolean g_CutWords;
  public  static boolean g_ScroollBar; 
  public  static byte    g_StatusBar;
  public  static boolean g_Negative;
  public  static boolean g_LeftBorder;
  public  static boolean g_TopBorder;
  public  static boolean g_Indent;
  public  static boolean g_NoAccents;
  public  static int[]   g_AutoScrollSpeed=new int[3];
  public  static byte    g_Font_ColorId;
  public  static byte    g_Background_ColorId;
  public  static byte    g_Background_ColorId2;
  public  static byte    g_Wave_ColorId;
  public  static byte    g_SlideShowMode=0;
  public  static boolean g_R2L;
  public  static byte    g_landscapeMode=0;
  public  static byte    screenLandscapeMode=0;
  public  static boolean g_KeysRotate;
  /**
   * Fired after each change to Task or KeyAction so the worker returns from WaitForEvent at once
   * instead of waiting out its poll time.
   */
  public  static TEvent TaskAssignedEvent=new TEvent();
  public  static byte    mainFontSize;
  public  static boolean ErrorErase=false;
  /**
   * Result of CreateCrashRecord; when true, task 4 forces font id 5 after the options are loaded.
   */
  private boolean        FallbackToStdFont;
  /**
   * Lets CheckFullScreen compare the screen size only once, on the first idle pass.
   */
  private boolean        FullscreenReinit=true;

  /**
   * Reports missing resource strings through FatalError before any setup; otherwise it initialises
   * and makes this canvas the current displayable.
   */
  public Displayable1()
    {
    try
      {
      if (Common.resstr==null)
        throw new Exception("Unable to load resources");
      jbInit();
      Display.getDisplay(MIDlet1.instance).setCurrent(this);
      } catch (Exception e) {FatalError(e.toString()+e.getMessage());}
    }

  /**
   * Full-screen mode is set before the size is read, so the back buffer matches the usable area.
   * mainFontSize is 0 below 128 pixels of width, 2 when the LARGEFONT property exists, and 1
   * otherwise. Task 4 is set before the worker starts, so its first pass shows the title screen.
   */
  private void jbInit() throws Exception
    {
    Common.INITPHASE=1;
    FallbackToStdFont=TMyMMCFile.CreateCrashRecord();

    hxshared.gc();
    setFullScreenMode(true);
    ScreenWidth=getWidth();
    ScreenHeight=getHeight();

    if (ScreenWidth>=128)
      if (hxshared.GetConfigProperty("LARGEFONT")!=null)
        mainFontSize=2;
      else
        mainFontSize=1;
    else
      mainFontSize=0;

    ScreenImage=Image.createImage(ScreenWidth, ScreenHeight);
    ScreenGraphics=ScreenImage.getGraphics();

    Task=4;
    TaskAssignedEvent.FireEvent();
    // The UI thread runs at maximum priority and the worker at normal priority, so key handling is
    // scheduled ahead of page work when both are ready.
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    WorkerThread=new Thread(this);
    WorkerThread.start();
    WorkerThread.setPriority(Thread.NORM_PRIORITY);
    }

  private void SaveCurOffset() //save current and furthest offset read
    {
    // Seek(1) skips the version byte that SaveFileOptions writes first, so these writes land on
    // the current-offset field and then the furthest-offset field. The furthest value is written
    // only when reading has gone past it.
    if (IndexFile==null)
      return;
    synchronized(IndexFile)
      {
      try
        {
        IndexFile.Seek(1);
        IndexFile.Write(ReadOffsetStart);
        if (ReadOffsetStart>FurthestOffset)
          IndexFile.Write(FurthestOffset=ReadOffsetStart);
        } catch (Exception e) {}
      }
    }

  public void commandAction(Command c, Displayable s)
    {
    // OK and BACK end a pending TInputForm entry with or without accepting it; EXIT quits the
    // application.
    if (c.getCommandType()==Command.EXIT)
      MIDlet1.quitApp();
    else
    if (c.getCommandType()==Command.OK) //used when entering text
      TInputForm.FinishInput(true);
    else
    if (c.getCommandType()==Command.BACK)
      TInputForm.FinishInput(false);
    }

  /**
   * Held keys take the keyPressed path, still limited by its 50 ms filter, and so feed the paging
   * acceleration.
   */
  protected void keyRepeated(int key)
    {
    keyPressed(key);
    }

  /**
   * Presses within 500 ms of the previous one grow RepeatCount by 1 plus a fifth of itself: 0, 1,
   * 2, 3, 4, 5, 7, 9, 11 and so on. A slower press resets it to 0.
   */
  private void RaisePagingTrigger()
    {
    PagingKeyTrigger=true;
    if (System.currentTimeMillis()>RepeatExpireTime)
      RepeatCount=0;
    else
      RepeatCount+=1+(RepeatCount/5);
    RepeatExpireTime=System.currentTimeMillis()+500;
    }

  /**
   * Pressing the active slot key switches autopaging off. Any other slot becomes active at once,
   * or one second later when a splash is shown because no status bar exists.
   */
  private final void SetPagingSpeed(int KeyId)
    {
    if (PagingSpeed==KeyId)
      {
      PagingSpeed=0;
      NextPageTime=0;
      if (g_StatusBar==0)
        {
        Common.DrawSplash(Common.resstr[28]);
        // The page is redrawn one second later to clear the splash.
        RedrawPageTime=System.currentTimeMillis()+1000;
        }
      return;
      }

    //when a hotkey was pressed while another was already active
    long sleepleft=0;
    if (PagingSpeed!=0)
      {
      sleepleft=NextPageTime-System.currentTimeMillis();
      if (sleepleft<0) sleepleft=0;
      
      //reduce sleepleft to match new speed
      long newdelay=g_AutoScrollSpeed[KeyId-1]*PageLoader.LineCount;
      sleepleft=newdelay-sleepleft*newdelay/(g_AutoScrollSpeed[PagingSpeed-1]*PageLoader.LineCount);

      if (sleepleft<0)
        sleepleft=0;
      }

    //auto change speed
    PagingSpeed=KeyId;
    // Paging starts from the current time, so the idle loop turns the first page on its next pass.
    NextPageTime=System.currentTimeMillis();
    if (g_StatusBar==0)
      {
      Common.DrawSplash(Common.resstr[29]+KeyId);
      NextPageTime+=1000;
      }
    }

  private final static byte GetRotatedKey(byte key)
    {
    // Rotates the direction codes 1 to 4 by the landscape mode; for example, with mode 1, code 3
    // becomes ((1+3-1)%4)+1 = 4 and code 1 becomes 2.
    return !g_KeysRotate ? key : (byte)(((screenLandscapeMode+key-1)%4)+1);
    }

  /**
   * Key expected next in the pound-then-star unlock sequence on the lock screen.
   */
  private static int LockNextKey;

   //---------------------------------------- Keypressed --------------------------------------
  protected void keyPressed(int key)
    {
    // A key code of -200 skips getGameAction and uses game action 0.
    int gameAction=key==-200?0:MIDlet1.Canvas.getGameAction(key);

    if (System.currentTimeMillis()-LastKeyPress<50) return; //ignore too fast key events
    LastKeyPress=System.currentTimeMillis();
    Common.SetLight(g_Light);

    //is currently paging, then stop it
    if ((PagingSpeed!=0) && (g_SlideShowMode!=0))
      {
      // In slideshow mode any key only stops autopaging and is otherwise swallowed.
      PagingSpeed=0;
      KeyAction=0;
      return;
      }

    // The menu state is passed to isKey only for the up, down, cancel and select checks.
    boolean inMenu=(Task==3);

    if (hxshared.isKey("UP",key,gameAction,inMenu))
      {
      // Up and down also raise the paging trigger, so a load already in progress is restarted at
      // once in the new direction.
      KeyAction=GetRotatedKey((byte)1);
      RaisePagingTrigger();
      }
    else
    if (hxshared.isKey("DOWN",key,gameAction,inMenu))
      {
      KeyAction=GetRotatedKey((byte)3);
      RaisePagingTrigger();
      }
    else
    if (hxshared.isKey("CANCEL",key,gameAction,inMenu))
      {
      KeyAction=GetRotatedKey((byte)4);
      }
    else
    if (hxshared.isKey("SELECT",key,gameAction,inMenu))
      {
      KeyAction=GetRotatedKey((byte)2);
      }
    else
    if (hxshared.isKey("STATISTICS",key,gameAction,false))
      {
      KeyAction=5;
      }
    else
    if (hxshared.isKey("GOTO",key,gameAction,false))
      {
      KeyAction=7;
      }
    else
    if (hxshared.isKey("SPECIALACTION",key,gameAction,false) && (Task==3))
      {
      KeyAction=8;
      }
    else
    if (hxshared.isKey("SLIDESHOW1",key,gameAction,false))
      {
      SetPagingSpeed(1);
      }
    else
    if (hxshared.isKey("SLIDESHOW2",key,gameAction,false))
      {
      SetPagingSpeed(2);
      }
    else
    if (hxshared.isKey("SLIDESHOW3",key,gameAction,false))
      {
      SetPagingSpeed(3);
      }
    else
    if (hxshared.isKey("SEARCH",key,gameAction,false))
      {
      // A search at step 1 is aborted and its string cleared, so the Task 0 branch below then
      // opens a new search prompt.
      synchronized (TaskSync)
        {
        if (Task==13)
          if (TaskStep==1)
            {
            PageLoader.AbortCurrentJob();
            Task=0;
            LastSearchString="";
            }
        }

      if (Task==0)
        {
         // With no previous string, the bookmarks menu is opened and the search text is entered in
         // input form mode 4.
         if (LastSearchString.equals(""))
           {
           NeedReindex=false;
           TMenu.SwitchToBookmarksMenu(true);
           KeyAction=0;
           TInputForm.ShowInputForm(Common.resstr[56],TextField.ANY,LastSearchString,(byte)4);
           }
         else
           {
           // Starting one byte past the previous match finds the next match instead of the same
           // one.
           if (SearchStartPos>0) SearchStartPos++;
           PageLoader.Search(LastSearchString,SearchStartPos);
           Task=13;
           TaskStep=0;
           TaskAssignedEvent.FireEvent();
           }
        }
      }
    else
    if (hxshared.isKey("DELAYPAGE",key,gameAction,false))
      {
      // Postpones the next automatic page by three seconds.
      NextPageTime+=3000;
      }
    else
    if ((Task==0) && hxshared.isKey("ROTATE",key,gameAction,false))
      {
      // Cycles through the four orientations: mode 3 followed by 0. screenLandscapeMode is copied
      // back because SetLandscapeMode leaves g_landscapeMode unchanged.
      Displayable1.SetLandscapeMode((byte)((Displayable1.g_landscapeMode+1) % 4), false);
      Displayable1.g_landscapeMode=Displayable1.screenLandscapeMode;
      Task=11;
      TaskStep=0;
      TaskAssignedEvent.FireEvent();
      }

    //unlocking: pound then star
    if ((Task==12) && (key==Canvas.KEY_POUND))
      {
      // From the info screen (task 12), pound enters the lock screen (task 22). There, pound then
      // star returns to task 12, and any other key restarts the sequence. KeyAction is cleared so
      // these keys do nothing else.
      KeyAction=0;
      Task=22;
      TaskStep=0;
      TaskAssignedEvent.FireEvent();
      LockNextKey=Canvas.KEY_POUND;
      } else
    if (Task==22)
      {
      if (LockNextKey!=key)
        LockNextKey=Canvas.KEY_POUND;
        else
        if (LockNextKey==Canvas.KEY_POUND)
        { //next key must be the star
        LockNextKey=Canvas.KEY_STAR;
        } else
        {
        Task=12;
        TaskAssignedEvent.FireEvent();
        }
      KeyAction=0;
      }

    // Fires even when no branch matched, so the worker still reacts to RepeatCount or PagingSpeed
    // changes without waiting out its poll time.
    TaskAssignedEvent.FireEvent();
    }

  private boolean KeyActionIsAbortKey()
    {
    // Select, cancel and statistics cancel a page load or a search.
    return (KeyAction==2) || (KeyAction==4) || (KeyAction==5);
    }

  private void HandlePagingTrigger()
    {
    // A paging key during a load restarts it at step 0 in the key's direction, and the extra
    // increment makes the next seek longer.
    if (PagingKeyTrigger)
      {
      PageLoader.InformAbortCurrentJob();
      TaskStep=0;
      PagingKeyTrigger=false;

      if (KeyAction==3)
        Task=1;
      if (KeyAction==1)
        Task=10;

      RepeatCount++;
      }

    //escape from paging
    if (KeyActionIsAbortKey())
      {
      // Aborting a load redraws from offset 0; FurthestOffset takes the end offset reached before
      // both offsets are cleared.
      Common.DrawSplash(Common.resstr[115]);
      KeyAction=0;
      PageLoader.InformAbortCurrentJob();
      TaskStep=0;
      Task=11;
      RepeatCount=0;
      RepeatExpireTime=System.currentTimeMillis();
      FurthestOffset=ReadOffsetEnd;
      ReadOffsetStart=0;
      ReadOffsetEnd=0;
      }
    }

  private final void CheckFullScreen()
    {
    // In portrait modes the buffer height must equal the canvas height; in the odd modes the width
    // and height are swapped, so ScreenWidth is compared with it. A mismatch rebuilds the buffer
    // and redraws the page.
    if (!FullscreenReinit)
      return;
    FullscreenReinit=false;
    boolean changed=false;
    if ((g_landscapeMode==0) || (g_landscapeMode==2))
       if (ScreenHeight!=getHeight())
         changed=true;
    if ((g_landscapeMode==1) || (g_landscapeMode==3))
       if (ScreenWidth!=getHeight())
        {
        changed=true;
        }
    if (changed)
      {
      SetLandscapeMode(g_landscapeMode, true);
      Task=11;
      TaskStep=0;
      TaskAssignedEvent.FireEvent();
      }
    }
 
    //--------------------------------------------- Run-------------------------------------------
  public void run()
    {
    // Each pass waits for the event or a timeout: 100 ms on the info screen, 20 or 100 ms during
    // slideshow mode 1 or 2, and 500 ms otherwise.
    while (!bExit)
      {
      //wait for a task, polling faster on the info screen and during a slideshow
      if (Task==12)
        TaskAssignedEvent.WaitForEvent(100);
      else
      if ((g_SlideShowMode!=0) && (PagingSpeed!=0)) //slideshow mode has an autoslide redraw feature
        if (g_SlideShowMode==1)
          TaskAssignedEvent.WaitForEvent(20);
          else TaskAssignedEvent.WaitForEvent(100);
        else
        TaskAssignedEvent.WaitForEvent(500);

      // Lets the paging acceleration fall back once key presses stop for 500 ms.
      if (System.currentTimeMillis()>RepeatExpireTime)
        RepeatCount=0;

      try
        {
        //take a copy of the task under the lock
        int Task_TMP;
        // The task is read once under the lock so that one pass works on a single value even if
        // the UI thread changes Task meanwhile.
        synchronized (TaskSync)
          {
          Task_TMP=Task;
          }
        // Any task other than idle, next, previous or redraw switches autopaging off.
        if ((Task_TMP!=0) && (Task_TMP!=1) && (Task_TMP!=11) && (Task_TMP!=10))
           PagingSpeed=0;
        switch (Task_TMP)
          {
          case 11: //redraw current page
            // A pending font error shows a splash for two seconds through task 19 before the
            // redraw is retried.
            if (TFontManager.fontError)
              {       
              TFontManager.fontError=false;
              Common.DrawSplash(Common.resstr[119]);
              RedrawPageTime=System.currentTimeMillis()+2000;
              Task=19;
              break;
              }
            //no break here, the page is loaded like when paging
          case 1:  //next page
          case 10: //previous page
            {
            RedrawPageTime=0;
            LastUserActivity=System.currentTimeMillis();
            switch (TaskStep)
              {
              case 0:
                {
                PagingKeyTrigger=false;
                WaitTime=System.currentTimeMillis();
                // The seek grows in 128-byte steps: RepeatCount 0 gives 2/3*128 = 0, 1 gives 128,
                // 4 gives 256 and 7 gives 384.
                int SeekAmount=(2+RepeatCount)/3*128;
                switch (Task)
                  {
                  case 10:
                    SeekAmount=-SeekAmount;
                    //!!!!!!!!!!!!!!!!!!!!no BREAK here
                  case 1:
                    // Both offsets move together and are clamped to 0..TextFile.Length.
                    ReadOffsetStart+=SeekAmount;
                    ReadOffsetEnd+=SeekAmount;
                    if (ReadOffsetEnd>TextFile.Length)
                      ReadOffsetEnd=TextFile.Length;
                    if (ReadOffsetStart>TextFile.Length)
                      ReadOffsetStart=TextFile.Length;
                    if (ReadOffsetStart<0)
                      ReadOffsetStart=0;
                    if (ReadOffsetEnd<0)
                      ReadOffsetEnd=0;

                    //align to a 128 byte block
                    if (SeekAmount!=0)
                      {
                      // Rounds each offset to the nearest multiple of 128: 200 gives 264/128*128 =
                      // 256, and 191 gives 255/128*128 = 128.
                      ReadOffsetStart=((ReadOffsetStart+64)/128)*128;
                      ReadOffsetEnd=((ReadOffsetEnd+64)/128)*128;
                      }
                    if (RepeatCount!=0)//only in manual paging mode
                      {
                      // The splash shows the 1-based number of the 128-byte block being reached.
                      Common.DrawSplash(Common.resstr[57]+(ReadOffsetStart/128+1));
                      ShowLoadingSplashOnce=false;
                      }
                  }
                TaskStep=1;
                // Any earlier job is told to abort so the loader can become idle for this request;
                // the code then falls through to step 1.
                if (!PageLoader.isIdle())
                  PageLoader.InformAbortCurrentJob();
                } // case 0
              case 1:
                {
                // The splash is shown only when no autopaging runs, and only if a load actually
                // starts.
                boolean showsplash=ShowLoadingSplashOnce && (PagingSpeed==0);
                if (PageLoader.isIdle())
                  {
                  // TaskStep is advanced and the event fired before the load starts, so the next
                  // pass checks at once for the result.
                  TaskStep=2;
                  TaskAssignedEvent.FireEvent();
                  boolean loading=false;
                  switch (Task)
                    {
                    case 1:
                      loading=PageLoader.LoadNextPage(ReadOffsetEnd);
                      break;
                    case 10:
                      loading=PageLoader.LoadPrevPage(ReadOffsetStart);
                      break;
                    case 11:
                      // A redraw rebuilds the page starting at ReadOffsetStart by loading forward
                      // from there.
                      ReadOffsetEnd=ReadOffsetStart;
                      loading=PageLoader.LoadNextPage(ReadOffsetStart);
                      break;
                    }
                  // When no load is started, step 2 finds the page ready and no splash is needed.
                  if (!loading)
                    showsplash=false;
                  }
                  else HandlePagingTrigger();
                if (showsplash)
                  Common.DrawSplash(Common.resstr[57]);
                ShowLoadingSplashOnce=false;
                break;
                } //case 1
              case 2:
                {
                // The finished page sits in the loader's cache slot at Cache_Pointer, and its
                // offsets become the current position.
                if (PageLoader.isIdle())
                  {
                  ReadOffsetStart=PageLoader.Cache_OffsetStart[PageLoader.Cache_Pointer];
                  ReadOffsetEnd=PageLoader.Cache_OffsetEnd[PageLoader.Cache_Pointer];
                  TStatusBar.DrawToNewPage(PageLoader.Cache_Graphics[PageLoader.Cache_Pointer],PageLoader.Cache_Image[PageLoader.Cache_Pointer]);
                  // In slideshow mode the page is not copied here; step 3 animates it in from the
                  // current time.
                  if ((PagingSpeed>0) && (g_SlideShowMode>=1))
                    {
                    //let the slideshow bring the new page in
                    TaskStep=3;
                    NextPageTime=System.currentTimeMillis();
                    lastScrollOffset=0;
                    Common.SetLight(g_Light);
                    break;
                    }
                  Common.BlitToScreen(0,0,PageLoader.Cache_Image[PageLoader.Cache_Pointer]);
                  // After showing the page, the neighbouring page in the same direction is
                  // requested so the next key press can use it.
                  SaveCurOffset();
                  //start loading the neighbouring page
                  switch (Task)
                    {
                    case 1:
                    case 11:
                      PageLoader.LoadNextPage(ReadOffsetEnd);
                      break;
                    case 10:
                      PageLoader.LoadPrevPage(ReadOffsetStart);
                      break;
                    }
                  Task=0;
                  KeyAction=0;
                  TaskAssignedEvent.FireEvent();
                  ShowLoadingSplashOnce=true;
                  // Adds the load time to the autopage deadline, so slow loads do not shorten the
                  // reading time of the next page.
                  NextPageTime+=System.currentTimeMillis()-WaitTime;
                  }
                  else HandlePagingTrigger();
                break;
                } //case 2
              case 3:
                {
                // Autopaging was stopped during the animation, so the whole new page is shown at
                // once.
                if (PagingSpeed==0)
                  {
                  synchronized (Common.screenLock)
                    {
                    ScreenGraphics.setClip(0,0,ScreenWidth,ScreenHeight);
                    ScreenGraphics.drawImage(PageLoader.Cache_Image[PageLoader.Cache_Pointer],0,0,Graphics.TOP|Graphics.LEFT);
                    }
                  Common.ForceRepaint();
                  Task=0;
                  TaskStep=0;
                  TaskAssignedEvent.FireEvent();
                  break;
                  }
                boolean pageDone=false;
                if (g_SlideShowMode==1)
                  {
                  //scroll the old page up and the new page in from the bottom
                  int top=0;
                  int height=ScreenHeight;
                  int width=ScreenWidth;
                  if (g_TopBorder)
                    {
                    height--;
                    top++;
                    }
                  if (g_StatusBar!=0)
                    height-=TStatusBar.StatusBarHeight;
                  if (g_StatusBar==1)
                    top+=TStatusBar.StatusBarHeight;
                  if (g_ScroollBar)
                    width-=2;
                  int elapsed=(int)(System.currentTimeMillis()-NextPageTime);
                  int speed=PagingSpeed;
                  if (speed==0)
                    break;
                  // The area scrolls once per full-page delay; for example, with a height of 160,
                  // 100 ms per line and 16 lines, 800 ms elapsed gives 160*800/1600 = 80 pixels.
                  int scrolled=height*elapsed/(g_AutoScrollSpeed[speed-1]*PageLoader.LineCount);
                  if (scrolled<0)
                    scrolled=0;
                  if (scrolled>height)
                    scrolled=height;
                  int delta=scrolled-lastScrollOffset;
                  lastScrollOffset=scrolled;
                  if (scrolled<=0)
                    break;
                  synchronized (Common.screenLock)
                    {
                    ScreenGraphics.setClip(0,top,width,height);
                    // Shifts the old content up by the pixels added since the last pass by drawing
                    // the buffer onto itself.
                    ScreenGraphics.drawImage(ScreenImage,0,-delta,Graphics.TOP|Graphics.LEFT);
                    int statusOffset=0;
                    if (g_StatusBar==1)
                      statusOffset=TStatusBar.StatusBarHeight;
                    int newTop=top+height-scrolled;
                    // Only the strip uncovered at the bottom receives the new page.
                    ScreenGraphics.setClip(0,newTop,width,top+height-newTop);
                    ScreenGraphics.drawImage(PageLoader.Cache_Image[PageLoader.Cache_Pointer],0,top+height-scrolled-statusOffset,Graphics.TOP|Graphics.LEFT);
                    }
                  Common.ForceRepaint(0,0,ScreenWidth,ScreenHeight);
                  // The transition ends once the full height has scrolled.
                  pageDone=(scrolled==height);
                  }
                if (g_SlideShowMode==2)
                  {
                  //reveal the new page line by line
                  int speed=PagingSpeed;
                  if (speed==0)
                    break;
                  // One more line is revealed each slot delay; with 300 ms and 650 ms elapsed, 3
                  // lines show, and a font 10 high with spacing 2 gives y = 3*12+1 = 37.
                  int lines=(int)(System.currentTimeMillis()-NextPageTime)/g_AutoScrollSpeed[speed-1]+1;
                  int y=lines*(PageLoader.font.height+g_YSpacing)+1;
                  if (g_TopBorder)
                    y++;
                  if (g_StatusBar==1)
                    y+=TStatusBar.StatusBarHeight;
                  synchronized (Common.screenLock)
                    {
                    ScreenGraphics.setClip(0,0,ScreenWidth,y);
                    ScreenGraphics.drawImage(PageLoader.Cache_Image[PageLoader.Cache_Pointer],0,0,Graphics.TOP|Graphics.LEFT);
                    // Draws a line in the wave colour at the edge of the revealed part.
                    ScreenGraphics.setColor(hxshared.STDCOLORSLIST[g_Wave_ColorId]);
                    ScreenGraphics.drawLine(0,y-1,ScreenWidth,y-1);
                    }
                  Common.ForceRepaint();
                  pageDone=(lines==PageLoader.LineCount);
                  }
                if (pageDone)
                  {
                  // The final frame is drawn whole so no scroll remnants stay, and the new
                  // position is saved.
                  synchronized (Common.screenLock)
                    {
                    ScreenGraphics.setClip(0,0,ScreenWidth,ScreenHeight);
                    ScreenGraphics.drawImage(PageLoader.Cache_Image[PageLoader.Cache_Pointer],0,0,Graphics.TOP|Graphics.LEFT);
                    }
                  Task=0;
                  TaskStep=0;
                  TaskAssignedEvent.FireEvent();
                  NextPageTime=System.currentTimeMillis();
                  SaveCurOffset();
                  ShowLoadingSplashOnce=false;
                  }
                break;
                } //case 3
              } //switch
          } //switch Task
      // Ends the redraw, next-page and previous-page group.
      break;

      case 0: //idle
        {
        // A pending delayed redraw comes first, usually to remove a splash.
        if (RedrawPageTime!=0)
          if (RedrawPageTime<System.currentTimeMillis())
            {
            Task=11;
            TaskStep=0;
            TaskAssignedEvent.FireEvent();
            RedrawPageTime=0;
            break;
            }

        // An overdue autopage deadline starts the next page and schedules the following one.
        if ((PagingSpeed!=0) && (NextPageTime!=0) && (NextPageTime<System.currentTimeMillis()))
          {
          Task=1;
          TaskStep=0;
          TaskAssignedEvent.FireEvent();
          SetNextPageTime();
          Common.SetLight(g_Light);
          break;
          }

        TStatusBar.RedrawIdle();

        //process regular key handling when on idle
        switch (KeyAction)
          {
          case 1:
            SetNextPageTime();
            // Going back from offset 0 is ignored.
            if (ReadOffsetStart>0)
              {
              Task=10;
              TaskStep=0;
              TaskAssignedEvent.FireEvent();
              }
            KeyAction=0;
            break;

          case 2:
            NeedReindex=false;
            TMenu.SwitchToMainMenu(0);
            KeyAction=0;
            break;


          case 3:
            SetNextPageTime();
            Task=1;
            TaskStep=0;
            TaskAssignedEvent.FireEvent();
            KeyAction=0;
            break;

          case 4:
            NeedReindex=false;
            TMenu.SwitchToBookmarksMenu(true);
            KeyAction=0;
            break;

          case 5:
            // Free space is measured before the info screen shows it.
            Common.spaceAvailable=TMyMMCFile.SpaceAvailable();
            Task=12;
            TaskAssignedEvent.FireEvent();
            KeyAction=0;
            break;

          case 7:
            TMenu.SwitchToBookmarksMenu(true);
            KeyAction=0;
            // The goto prompt shows the current 1-based 128-byte block number; offset 1000 gives
            // 1000/128+1 = 8.
            TInputForm.ShowInputForm(Common.resstr[55],TextField.NUMERIC,String.valueOf(ReadOffsetStart/128+1),(byte)0);
          } //switch

        // Runs on idle passes so the other idle steps are not delayed by it.
        CheckFullScreen();
        Common.CheckAutoSleepAndLight();
        break;
        } //case idle


      case 4: //title screen and startup
            { //FATAL ERROR handled here if occurs
            String Property;
            // The picture screen appears only when titledelay is configured, and titleback must
            // then be a number.
            Property=hxshared.GetConfigProperty("titledelay");
            if (Property!=null)
              {
              int delay=Integer.parseInt(Property);

              Property=hxshared.GetConfigProperty("titleback");
              ScreenGraphics.setClip(0,0,ScreenWidth,ScreenHeight);
              ScreenGraphics.setColor(Integer.parseInt(Property));
              ScreenGraphics.fillRect(0,0,ScreenWidth,ScreenHeight);
              Image TitlePic= hxshared.LoadResImage("resource:res/ctitle.png");
              ScreenGraphics.drawImage(TitlePic,ScreenWidth/2,ScreenHeight/2,Graphics.HCENTER|Graphics.VCENTER);
              repaint ();
              serviceRepaints ();
              hxshared.sleep(delay);
              }

            ScreenGraphics.setClip(0,0,ScreenWidth,ScreenHeight); 
            ScreenGraphics.setGrayScale(255);
            ScreenGraphics.fillRect(0,0,ScreenWidth,ScreenHeight);

            Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int dheight=font.getHeight();
            ScreenGraphics.setFont(font);
            int incl=2;
            int s=5;
            if (ScreenHeight<=70)
              {
              incl=0;
              s=0;
              } 
            // Centres the text block: a 160-pixel screen with 12-pixel lines gives (160-2*14)/2-5
            // = 61 for the first baseline. Screens of 70 pixels or less drop the extra spacing.
            int Y=(ScreenHeight-2*(dheight+incl))/2-s;
            ScreenGraphics.setGrayScale(0);
            
            //TITLE 1
            Property=hxshared.GetDecodedConfigProperty("Title1");
            ScreenGraphics.drawString(Property,ScreenWidth/2,Y,Graphics.BASELINE|Graphics.HCENTER);

            //TITLE 2
            Y=Y+dheight+incl;
            Property=hxshared.GetDecodedConfigProperty("Title2");
            ScreenGraphics.drawString(Property,ScreenWidth/2,Y,Graphics.BASELINE|Graphics.HCENTER);
            
            //between two
            Y=Y+dheight+s+incl;
            
            //Title3
            Property=hxshared.GetDecodedConfigProperty("BookTitle");
            ScreenGraphics.drawString(Property,ScreenWidth/2,Y,Graphics.BASELINE|Graphics.HCENTER);
            
            //Title4
            Y=Y+dheight+incl;
            Property=hxshared.GetDecodedConfigProperty("BookPart"); 
            ScreenGraphics.drawString(Property,ScreenWidth/2,Y,Graphics.BASELINE|Graphics.HCENTER);
            
            
            ScreenGraphics.setStrokeStyle(Graphics.DOTTED);
            ScreenGraphics.drawRect(2,2,ScreenWidth-5,ScreenHeight-5);
            ScreenGraphics.setStrokeStyle(Graphics.SOLID);
            ScreenGraphics.drawRect(0,0,ScreenWidth-1,ScreenHeight-1);

            repaint ();
            serviceRepaints();

            ShowTitleTime=System.currentTimeMillis();
            hxshared.gc();
            MIDlet1.CPMan=new TCPMan();

            hxshared.gc();

            try
              {
              int resourceId;
              // Sizes for menus, splashes and the status bar depend on mainFontSize; 0 uses the
              // default branch.
              switch (mainFontSize)
                {
                default:
                  {
                  resourceId=84;
                  TMenu.MenuLayoutWidth=ScreenWidth-38;
                  TMenu.ButtonWidth=32;
                  Common.SplashWidth=80;
                  Common.SplashHeight=11;
                  TStatusBar.StatusBarHeight=7;
                  break;
                  }

                case 1:
                  {
                  resourceId=86;
                  TMenu.MenuLayoutWidth=ScreenWidth-38-7;
                  TMenu.ButtonWidth=39;
                  Common.SplashWidth=96;
                  Common.SplashHeight=12;
                  TStatusBar.StatusBarHeight=8;
                  break;
                  }

                case 2:
                  {
                  resourceId=88;
                  TMenu.MenuLayoutWidth=ScreenWidth-55;
                  TMenu.ButtonWidth=49;
                  Common.SplashWidth=136;
                  Common.SplashHeight=14;
                  TStatusBar.StatusBarHeight=10;
                  }
                }
              TMenu.font=new TMyPngFont("resource:res/"+Common.resstr[resourceId]+".fnt",(byte)0,false,(byte)0,false);
              }
            catch (Exception e)
              {
              throw new Exception("Unable to create menu font. Not enought heap memory ?");
              }
            // For example, a height of 160 and a font 9 high give (160-11-9)/10 = 14 menu items.
            TMenu.MaxVisibleMenuItems=(ScreenHeight-11-TMenu.font.height)/(TMenu.font.height+1);
            hxshared.gc();
            //now we have font created

            //create a list of available font files
            TFontManager.CreateFontsList(TMenu.font);

            Common.LoadGlobalOptions();

            //if the last launch crashed then force a fallback font
            if (FallbackToStdFont)
              g_FontId=5;

            hxshared.gc();
            //create page loader
            PageLoader=new TPageLoader(ScreenWidth,ScreenHeight);

            // Case 4 has no break, so loading the file starts at step 0 in the same pass.
            Task=6;
            TaskStep=0;
            TaskAssignedEvent.FireEvent();
            } //case 4

      case 6: //load file
        {
        switch (TaskStep)
          {
          //all sync job is done here
          case 0:
            {
            // The loading splash is shown only for later file opens; at startup the title screen
            // is still visible.
            if (ShowTitleTime==0)
              Common.DrawSplash(Common.resstr[51]);

            hxshared.gc();
            LastSearchString="";
            Common.SaveGlobalOptions(true);
            TextFile=null;
            IndexFile=null;

            hxshared.gc();
            //load the current file
            try
              {
              // A file that fails to open is replaced by the bundled nofile.txt resource, with
              // right-to-left layout turned off.
              TextFile=TMyFile.OpenFile(CurrentFileName);
              } catch (Exception e)
              {
              g_R2L=false;
              CurrentFileName="resource:res/nofile.txt";
              TextFile=TMyFile.OpenFile(CurrentFileName);
              }
            // The index file holds this file's position, code page and bookmarks, and
            // LoadFileOptions reads it next.
            IndexFile=TMyMMCFile.Open(TMyFile.GetIndexFileName(CurrentFileName));
            LoadFileOptions();
            hxshared.gc();
            //create a font for that file
            PageLoader.SetNewParameters(TFontManager.CreateFontByIndex(TFontManager.GetFontIndexById(g_FontId),g_UpperCase,g_CodePage));
            // Step 0 falls through; step 1 waits until the loader has applied the new font.
            TaskStep=1;
            }
           case 1:
             if (!PageLoader.isIdle())
               break;
            Common.SaveGlobalOptions(false);
            InitializedSucessfully=true;
            Task=11;
            TaskStep=0;
            TaskAssignedEvent.FireEvent();
            // ShowTitleTime is nonzero only on the first load, and this loop spins until the title
            // has been visible for two seconds.
            if (ShowTitleTime!=0)
              {
              //keep the title visible for at least 2 seconds
              while (System.currentTimeMillis()-ShowTitleTime<2000)
                {
                }
              ShowTitleTime=0;
              }
            SetLandscapeMode(g_landscapeMode, false);
          }//switch
        break;
        }
      
      case 12: //info screen
        {
        // Any key leaves the info screen by redrawing the page.
        if (KeyAction!=0)
          {
          KeyAction=0;
          Task=11;
          TaskStep=0;
          TaskAssignedEvent.FireEvent();
          }
          else
          {
          Common.ShowInfo();
          Common.CheckAutoSleepAndLight();
          }
        break;
        } //case INFO

      case 22: //lock screen
      {
      // Keys on the lock screen are handled only by the unlock sequence in keyPressed.
      Common.ShowLockScreen();
      Common.CheckAutoSleepAndLight();
      break;
      }

      case 13: //search in progress
        {
        LastUserActivity=System.currentTimeMillis();
        switch (TaskStep)
          {
          case 0:
            {
            Common.DrawSplash(Common.resstr[59]);
            TaskStep=1;
            LastProgress=255;
            break;
            }
          case 1:
            break;
          default:
            // Any other step skips the rest of the pass and goes back to waiting.
            continue;
          }

        if (PageLoader.isIdle())
          {
          TaskStep=2;
          // A negative SearchPos means no match; the next search starts from the top of the file.
          if (PageLoader.SearchPos<0)
            {//not found
            SearchStartPos=0;
            Common.DrawSplash(Common.resstr[60]);
            hxshared.sleep(1000);
            Task=11;
            TaskStep=0;
            TaskAssignedEvent.FireEvent();
            break;
            }

          //found match
          SearchStartPos=PageLoader.SearchPos;
          // The page is redrawn from the match, and the match offset becomes the base for the next
          // search.
          ReadOffsetStart=PageLoader.SearchPos;
          Task=11;
          TaskStep=0;
          TaskAssignedEvent.FireEvent();
          break;
          }

        synchronized (TaskSync)
          {
          // Task is checked again under the lock because the SEARCH key can change it at the same
          // time.
          if (Task==13)
            if (KeyActionIsAbortKey())
              {
              PageLoader.AbortCurrentJob();
              Task=11;
              TaskStep=0;
              TaskAssignedEvent.FireEvent();
              KeyAction=0;
              }
          }
        break;
        }

      case 16: //close menu and redraw
        {
        // The task waits until CloseMenu returns true, then redraws.
        if (TMenu.CloseMenu())
          {
          Task=11;
          TaskStep=0;
          TaskAssignedEvent.FireEvent();
          }
        break;
        }

      case 17: //close menu and search
        {
        if (TMenu.CloseMenu())
          {
          Task=13;
          TaskStep=0;
          TaskAssignedEvent.FireEvent();
          // Task is set before the search begins, so the next pass shows the search splash while
          // the loader works.
          PageLoader.Search(LastSearchString, SearchStartPos);
          }
        break;
        }
        
       case 18:
             // Opens layout menu 4 after the delay held in RedrawPageTime; case 20 does the same
             // for menu 7.
             if (RedrawPageTime<=System.currentTimeMillis())
               {
               TMenu.SwitchToLayoutMenu(4);
               KeyAction=0;
               }
        break;

       case 19: //font error shown, redraw after the delay
             if (RedrawPageTime<=System.currentTimeMillis())
               Task=11;
        break;

        case 20:
        if (RedrawPageTime<=System.currentTimeMillis())
          {
          TMenu.SwitchToLayoutMenu(7);
          KeyAction=0;
          }
        break;

      case 3: //menu
        // Menu keys are handled by TMenu while the menu is open.
        TMenu.KeyDown();
        break;
        
        } //switch Task

      } catch (Exception e) {FatalError(e.toString()+"\n"+e.getMessage());}
      } //while
    }

  /**
   * Record layout: a version byte, then ints for the current and furthest offsets, a code-page
   * byte and, for each of the ten slots, an int offset and a length byte followed by that many
   * caption bytes. LoadFileOptions reads the same layout, and SaveCurOffset overwrites the two
   * offsets in place.
   */
  public static final void SaveFileOptions()
    {
    if (IndexFile==null)
      return;
    synchronized (IndexFile)
      {
      try
        {
        IndexFile.Seek(0);
        IndexFile.Write((byte)52); //fileversion
        IndexFile.Write(ReadOffsetStart);   //current offset
        IndexFile.Write(FurthestOffset);   //may also be changed from SaveCurOffset()
        IndexFile.Write(g_CodePage);

        for (int Count1=0; Count1<10; Count1++)
          {
          IndexFile.Write(BookMark[Count1]);
          if (BookMarkText[Count1]!=null)
            {
            byte[] Buf1=hxshared.StringToByteArray(BookMarkText[Count1]);
            // A caption is written with a one-byte length; a zero length marks an empty slot.
            byte mLen=(byte)Buf1.length;
            IndexFile.Write(mLen);
            IndexFile.Write(Buf1,0,mLen);
            }
            else
            IndexFile.Write((byte)0);
          }
        } catch (Exception eg) {}

      }
    }

  private void LoadFileOptions()
    {
    // Bookmarks are first set from the configuration, so bookmarks from the config survive when
    // the index file is missing or invalid.
    for (int Count1=0; Count1<10; Count1++)
      {
      BookMark[Count1]=0;
      BookMarkText[Count1]=hxshared.GetDecodedConfigProperty("Bookmark"+Count1);
      if (BookMarkText[Count1]!=null)
        BookMark[Count1]=Integer.parseInt(hxshared.GetConfigProperty("BookmarkPos"+Count1));
      }
    ReadOffsetStart=0; //current position
    FurthestOffset=0; //furthest position
    // Resource files always use code page 0 unless the index file stores another.
    if (TMyResourceFile.IsResourceFile(CurrentFileName))
      g_CodePage=0;
    if (IndexFile==null)
      return; //no index file to load from
    synchronized (IndexFile)
      {
      try
        {
        IndexFile.Seek(0);
        byte fileversion=IndexFile.ReadByte();
        // A version byte other than 52 aborts the read, leaving the defaults set above.
        if (fileversion!=52) //here we drop all other versions
          throw new Exception();
          
        ReadOffsetStart=IndexFile.ReadInt();//current offset
        if (ReadOffsetStart<0)
          ReadOffsetStart=0;
        FurthestOffset=IndexFile.ReadInt();//furthest offset
        g_CodePage=IndexFile.ReadByte();
        // Code pages outside 0..3 fall back to 0.
        if ((g_CodePage<0)|| (g_CodePage>3))
          g_CodePage=0;

        for (int Count1=0; Count1<10; Count1++)
          {
          BookMark[Count1]=IndexFile.ReadInt();
          byte mLen=IndexFile.ReadByte();
          // A zero length keeps the caption taken from the configuration.
          if (mLen>0)
            {
            byte[] buf=new byte[mLen];
            IndexFile.Read(buf,0,mLen);
            BookMarkText[Count1]=hxshared.ByteArrayToString(buf, 0, mLen);
            }
          }
        } catch (Exception eg) {}
      }
      
    // Rewrites the record, so an index with another version or a partial read is stored in the
    // current layout.
    SaveFileOptions(); //to set the version
    }

  public static final void OpenFile(String FileName)
    {
    // An open file is closed after its loader job is aborted. Task 6 is set under TaskSync so the
    // worker cannot read a half-set task, and it opens the new name on its next pass.
    Common.DrawHourGlasses();
    if (TextFile!=null)
      {
      PageLoader.AbortCurrentJob();
      TextFile.Close();
      IndexFile.Close();
      TextFile=null;
      IndexFile=null;
      }
    CurrentFileName=FileName;
    //need to init these shared variables here
    synchronized (TaskSync)
      {
      Task=6;
      TaskStep=0;
      TaskAssignedEvent.FireEvent();
      }
    }



  public static final void SetBookMark(int Position, String Title, int Offset)
    {
    // Position selects one of the ten slots; the caption is decoded through CPMan before it is
    // saved.
    BookMark[Position]=Offset;
    BookMarkText[Position]=MIDlet1.CPMan.UniDecode(Title);
    SaveFileOptions();
    }

  public static final String GetBookmarkText()
    {
    // Builds a caption from the first 50 bytes at the current offset, decoded with the page font's
    // code page and trimmed; it returns an empty string with no file or on any error.
    byte []buf;
    try
      {
      if (TextFile==null)
        return "";
      buf=new byte[50];
      TextFile.Seek(ReadOffsetStart);
      TextFile.Read(buf,0,buf.length);
      return MIDlet1.CPMan.Encode(PageLoader.font.CodePage,false,(byte)0,buf, 0, buf.length, false).trim();
      } catch (Exception e) { return ""; }
    }

  public static final void GotoBookMark(int BookMarkId)
    {
    // Task 11 loads from ReadOffsetStart, so setting it and requesting a redraw jumps to the
    // bookmark.
    ReadOffsetStart=BookMark[BookMarkId];
    Task=11;
    TaskStep=0;
    TaskAssignedEvent.FireEvent();
    }

  public static final void GotoFurthestRead()
    {
    try
      {
      // Jumps back to the furthest point read by redrawing from there.
      ReadOffsetStart=FurthestOffset;
      Task=11;
      TaskStep=0;
      TaskAssignedEvent.FireEvent();
      } catch (Exception e) {}
    }

  private void FatalError(String txt)
    {
    // No case in run() handles task 14, so after a fatal error the worker keeps waiting in 500 ms
    // polls without acting. The alert stays until dismissed and then returns to this canvas.
    Task=14;
    try
      {
      txt=txt+",phase:"+Common.INITPHASE;
      txt=txt+",task:"+Task+'/'+TaskStep;
      Alert a=new Alert("Fatal error",txt,null,AlertType.ERROR);
      a.setTimeout(Alert.FOREVER);
      Display.getDisplay(MIDlet1.instance).setCurrent(a, this);
      InitializedSucessfully=false;
      } catch (Exception e) {e.printStackTrace(); }
    TaskAssignedEvent.FireEvent();
    }

  public void ShutDown()
    {
    // The crash record is deleted and the options saved only after a successful start.
    if (InitializedSucessfully)
      {
      TMyMMCFile.DeleteCrashRecord();
      Common.SaveGlobalOptions(false);
      }

    if (WorkerThread!=null)
      {
      // The worker leaves its loop on bExit; firing the event ends its wait so join returns
      // without the full poll delay.
      bExit=true;
      try
        {
        TaskAssignedEvent.FireEvent();
        WorkerThread.join();
        } catch (Exception e) {}
      }

    // The loader is stopped only after the worker has ended, so the worker cannot start new jobs
    // on it.
    if (PageLoader!=null)
      {
      PageLoader.AbortCurrentJob();
      PageLoader.Shutdown(); //shutdown the loader thread
      PageLoader=null;
      }

    if (TextFile!=null)
      {
      TextFile.Close();
      }
    if (IndexFile!=null)
       IndexFile.Close();
    }

  protected void paint(Graphics g)
    {
    try
      {
      // The buffer is rotated for display under screenLock so the worker cannot replace or draw
      // into it meanwhile.
      synchronized (Common.screenLock)
        {
        g.drawImage(Common.GetRotatedImage(screenLandscapeMode, 
           ScreenImage, ScreenGraphics), 
                0, 0, Graphics.TOP |Graphics.LEFT);  
        }
      } catch (OutOfMemoryError e) 
          {
          // When the rotated copy cannot be allocated, the display falls back to portrait mode.
          if (Displayable1.screenLandscapeMode!=0)
            {
            Displayable1.SetLandscapeMode((byte)0, false);
            Displayable1.g_landscapeMode=0;
            }
          }
    }
    
    public void NotifyTaskDone()
      {
      TaskAssignedEvent.FireEvent();
      }

	/**
	 * Schedules the next autopage one full page of reading time ahead; for example, 150 ms per
	 * line and 20 lines give 3000 ms.
	 */
	private void SetNextPageTime()
		{
		if (PagingSpeed!=0)
			NextPageTime=System.currentTimeMillis()+(g_AutoScrollSpeed[PagingSpeed-1]*PageLoader.LineCount);
		}

      /**
       * Turns autopaging off; a page load already running goes on.
       */
      public void StopActiveJob()
        {
        PagingSpeed=0;
        NextPageTime=0;
        }

	/**
	 * Even modes use the canvas size as is, while odd modes swap width and height. The buffer,
	 * menu capacity and loader size are rebuilt under screenLock, and unless force is set nothing
	 * happens when the mode is unchanged.
	 */
	public static final void SetLandscapeMode(byte value, boolean force)
	  {
	  if ((Displayable1.screenLandscapeMode==value) && !force)
	    return;
	  synchronized (Common.screenLock)
	    {
	    Displayable1.screenLandscapeMode=value;  
        if ((Displayable1.screenLandscapeMode%2)==0) 
          {
          ScreenHeight=MIDlet1.Canvas.getHeight();
          ScreenWidth=MIDlet1.Canvas.getWidth();
          } else
          {
          ScreenHeight=MIDlet1.Canvas.getWidth();
          ScreenWidth=MIDlet1.Canvas.getHeight();
          }
        ScreenImage=null;
        ScreenGraphics=null;
        ScreenImage=Image.createImage(ScreenWidth, ScreenHeight);
        ScreenGraphics=ScreenImage.getGraphics();         
        TMenu.MaxVisibleMenuItems=(ScreenHeight-11-TMenu.font.height)/(TMenu.font.height+1);
        PageLoader.SetNewScreenSize();
        }
	  }
  
 }
