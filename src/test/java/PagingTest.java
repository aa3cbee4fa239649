/*
 * Checks paging on a phone started once: the first-start text, exact page boundaries forward and
 * back, paging with a held key, cancelling a slow load, and code-page decoding.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Methods run in name order, so AtFirstStartNoFileTextShows runs before any test opens a book.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagingTest
  {
  @BeforeClass
  public static void StartPhone() throws Exception
    {
    Phone.Start("paging",true);
    }

  @Test
  public void AtFirstStartNoFileTextShows() throws Exception
    {
    assertEquals("resource:res/nofile.txt",Displayable1.CurrentFileName);
    assertEquals(0,Displayable1.ReadOffsetStart);
    assertTrue(Displayable1.ReadOffsetEnd>0);
    }

  @Test
  public void PagesForwardAndBackExactly() throws Exception
    {
    // The text is encoded as windows-1250.
    Phone.Open(Phone.Book("paging.txt",Phone.Words(500).getBytes("windows-1250")));
    int length=Displayable1.TextFile.Length;
    int[] starts=new int[4];
    for (int i=1; i<4; i++)
      {
      int end=Displayable1.ReadOffsetEnd;
      Phone.Game(Canvas.DOWN);
      Phone.WaitIdle();
      // Each page forward starts exactly where the previous one ended.
      assertEquals(end,Displayable1.ReadOffsetStart);
      starts[i]=Displayable1.ReadOffsetStart;
      }
    for (int i=2; i>=0; i--)
      {
      int start=Displayable1.ReadOffsetStart;
      // Each page back ends exactly where the later page started, and it starts where that page
      // started on the way forward.
      Phone.Game(Canvas.LEFT);
      Phone.WaitIdle();
      assertEquals(start,Displayable1.ReadOffsetEnd);
      assertEquals(starts[i],Displayable1.ReadOffsetStart);
      }
    Phone.Game(Canvas.UP);
    Phone.WaitIdle();
    assertEquals(0,Displayable1.ReadOffsetStart);
    while (Displayable1.ReadOffsetEnd<length)
      {
      Phone.Game(Canvas.RIGHT);
      Phone.WaitIdle();
      }
    int last=Displayable1.ReadOffsetStart;
    // At the last page, DOWN leaves the start where it is.
    Phone.Game(Canvas.DOWN);
    Phone.WaitIdle();
    assertEquals(last,Displayable1.ReadOffsetStart);
    }

  @Test
  public void HeldKeyPagesByBlocksAndStops() throws Exception
    {
    Phone.Open(Phone.Book("held.txt",Phone.Words(500).getBytes()));
    Phone.Game(Canvas.DOWN);
    // Six repeats of a held DOWN, 100 ms apart.
    for (int i=0; i<6; i++)
      {
      Thread.sleep(100);
      MIDlet1.Canvas.keyRepeated(MIDlet1.Canvas.getKeyCode(Canvas.DOWN));
      }
    Phone.WaitIdle();
    assertTrue(Displayable1.ReadOffsetStart>0);
    // Held-key paging moves in whole 128-byte blocks.
    assertEquals(0,Displayable1.ReadOffsetStart%128);
    }

  @Test
  public void CancelWhileLoadingStops() throws Exception
    {
    //pages longer than the loader's piece of the book, so each one is read from the file
    StringBuilder sb=new StringBuilder();
    // Each line is 300 carriage returns long, so pages run past the loader's piece of the book.
    for (int i=0; i<200; i++)
      sb.append("line ").append(i).append(new String(new char[300]).replace('\0','\r')).append('\n');
    Phone.Open(Phone.Book("slow.txt",sb.toString().getBytes()));
    // The test holds the book's monitor while it presses the keys.
    synchronized (Displayable1.TextFile)
      {
      Phone.Game(Canvas.DOWN);
      Thread.sleep(300);
      assertTrue(Displayable1.ReadOffsetStart>0);
      Phone.Game(Canvas.DOWN);
      Thread.sleep(300);
      // The second DOWN leaves the phone in task 1, and -7 moves it to task 11.
      assertEquals(1,Displayable1.Task);
      Phone.Key(-7);
      Thread.sleep(300);
      assertEquals(11,Displayable1.Task);
      }
    Phone.WaitIdle();
    // After the lock is released the page is back at the start of the book.
    assertEquals(0,Displayable1.ReadOffsetStart);
    }

  @Test
  public void BookShowsInFontsCodePageWrappedAtSpaces() throws Exception
    {
    StringBuilder sb=new StringBuilder();
    for (int i=0; i<40; i++)
      sb.append("Za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105 ja\u017a\u0144 ").append(i).append(' ');
    byte[] text=sb.toString().getBytes("windows-1250");
    Phone.Open(Phone.Book("cp.txt",text));
    // The windows-1250 bytes are read under code page 0 and decode to the expected Polish text.
    assertEquals(0,Displayable1.PageLoader.font.CodePage);
    assertTrue(Displayable1.GetBookmarkText().startsWith("Za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105 ja\u017a\u0144 0"));
    // The first page ends just after a space.
    assertEquals(' ',text[Displayable1.ReadOffsetEnd-1]);
    }
  }
