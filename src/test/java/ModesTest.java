/*
 * Checks autopaging, slideshows, rotation, the info and lock screens, and the auto-sleep and
 * eye-guard timers on a 3000-word book. Before each test the scroll speeds are set to 20, 30 and
 * 40 and the book reopens at its furthest read page.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModesTest
  {
  private static String Book;

  @BeforeClass
  public static void StartPhone() throws Exception
    {
    Phone.Start("modes",true);
    Book=Phone.Book("modes.txt",Phone.Words(3000).getBytes());
    }

  @Before
  public void OpenBookAtStart() throws Exception
    {
    Displayable1.g_AutoScrollSpeed=new int[]{20,30,40};
    Phone.Open(Book);
    Displayable1.GotoFurthestRead();
    Phone.WaitIdle();
    }

  @Test
  public void AutopagingSpeedsDelayStopAndMenu() throws Exception
    {
    int start=Displayable1.ReadOffsetStart;
    Phone.Key(Canvas.KEY_NUM1);
    Thread.sleep(2500);
    assertTrue(Displayable1.ReadOffsetStart>start);
    Phone.Key(Canvas.KEY_NUM3);
    // After NUM1 starts paging, NUM3 sets the speed to 2.
    assertEquals(2,Displayable1.PagingSpeed);
    Phone.Key(Canvas.KEY_NUM5);
    // NUM5 puts the next page turn more than 2 seconds ahead.
    assertTrue(Displayable1.NextPageTime>System.currentTimeMillis()+2000);
    Phone.Key(Canvas.KEY_NUM3);
    assertEquals(0,Displayable1.PagingSpeed);
    // NUM9 and then FIRE open the menu; paging must stop, and LEFT returns to the page.
    Phone.Key(Canvas.KEY_NUM9);
    Phone.Game(Canvas.FIRE);
    assertTrue(Phone.Until(() -> Displayable1.PagingSpeed==0));
    Phone.Game(Canvas.LEFT);
    Phone.WaitIdle();
    }

  @Test
  public void SlideshowsBringPagesInAndAnyKeyStops() throws Exception
    {
    // Each slideshow mode must move past the start within 3 seconds, and NUM0 must stop it.
    for (byte mode=1; mode<=2; mode++)
      {
      Displayable1.g_SlideShowMode=mode;
      int start=Displayable1.ReadOffsetStart;
      Phone.Key(Canvas.KEY_NUM1);
      Thread.sleep(3000);
      assertTrue(Displayable1.ReadOffsetStart>start);
      Phone.Key(Canvas.KEY_NUM0);
      assertEquals(0,Displayable1.PagingSpeed);
      Phone.WaitIdle();
      }
    Displayable1.g_SlideShowMode=0;
    }

  @Test
  public void RotationTurnsLayoutAndKeys() throws Exception
    {
    int width=Displayable1.ScreenWidth;
    int height=Displayable1.ScreenHeight;
    Phone.Key(Canvas.KEY_STAR);
    Phone.WaitIdle();
    assertEquals(1,Displayable1.g_landscapeMode);
    // After one turn the screen's width is its former height, and the cached page image is that
    // wide too.
    assertEquals(height,Displayable1.ScreenWidth);
    assertEquals(height,Displayable1.PageLoader.Cache_Image[Displayable1.PageLoader.Cache_Pointer].getWidth());
    Displayable1.g_KeysRotate=true;
    // With the keys rotated a quarter turn, UP acts as select and opens the menu.
    Phone.Game(Canvas.UP); //turned a quarter: selects
    assertEquals(3,Displayable1.Task);
    Displayable1.g_KeysRotate=false;
    Phone.Key(-7);
    Phone.WaitIdle();
    Common.SaveGlobalOptions(false);
    Displayable1.g_landscapeMode=0;
    // Loading the options again brings back the saved landscape mode.
    Common.LoadGlobalOptions();
    assertEquals(1,Displayable1.g_landscapeMode);
    // Three more turns, four in all, restore portrait mode and the first width.
    for (int i=0; i<3; i++)
      Phone.Key(Canvas.KEY_STAR);
    Phone.WaitIdle();
    assertEquals(0,Displayable1.g_landscapeMode);
    assertEquals(width,Displayable1.ScreenWidth);
    }

  @Test
  public void InfoAndLockScreens() throws Exception
    {
    // NUM0 shows task 12; DOWN leaves it again.
    Phone.Key(Canvas.KEY_NUM0);
    assertEquals(12,Displayable1.Task);
    Phone.Game(Canvas.DOWN);
    Phone.WaitIdle();
    Phone.Key(Canvas.KEY_NUM0);
    // From task 12, POUND locks the screen as task 22.
    Phone.Key(Canvas.KEY_POUND);
    assertEquals(22,Displayable1.Task);
    Phone.Game(Canvas.FIRE);
    Phone.Key(Canvas.KEY_POUND);
    // A wrong key in the unlock sequence means STAR alone does not unlock.
    Phone.Key(Canvas.KEY_NUM1); //wrong key: start again
    Phone.Key(Canvas.KEY_STAR);
    assertEquals(22,Displayable1.Task);
    // POUND then STAR unlocks back to task 12.
    Phone.Key(Canvas.KEY_POUND);
    Phone.Key(Canvas.KEY_STAR);
    assertEquals(12,Displayable1.Task);
    Phone.Game(Canvas.DOWN);
    Phone.WaitIdle();
    }

  @Test
  public void AutoSleepStopsPagingAndEyeGuardRests() throws Exception
    {
    Displayable1.g_AutoSleep=1;
    Phone.Key(Canvas.KEY_NUM1);
    // Moving the last key press 61 seconds back with auto-sleep at 1 stops paging within a second.
    Displayable1.LastKeyPress-=61000;
    Thread.sleep(1000);
    assertEquals(0,Displayable1.PagingSpeed);
    Displayable1.g_AutoSleep=0;
    Displayable1.g_EyeGuard=1;
    // An eye-guard time 61 seconds old with eye guard at 1 must be set again within a second.
    long rest=System.currentTimeMillis()-61000;
    Displayable1.EyeGuardTime=rest;
    Thread.sleep(1000);
    assertTrue(Displayable1.EyeGuardTime>rest);
    Displayable1.g_EyeGuard=0;
    Phone.WaitIdle();
    }
  }
