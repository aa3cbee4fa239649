/*
 * Exercises the main, files and bookmarks menus and the go-to-page and search forms on one book of
 * generated words that holds two needles. Before each test the book is reopened and sent to
 * bookmark 9, so each test starts on its first page.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
  {
  private static String Book;
  private static String Text;

  @BeforeClass
  public static void StartPhone() throws Exception
    {
    Phone.Start("menu",true);
    // Two matches that differ in case, for the case-insensitive search; the text is ASCII, so its
    // character indexes equal byte offsets.
    Text=Phone.Words(300)+"the NeEdLe here "+Phone.Words(300)+" a needle again";
    Book=Phone.Book("menu.txt",Text.getBytes());
    }

  @Before
  public void OpenBookAtStart() throws Exception
    {
    Phone.Open(Book);
    Displayable1.GotoBookMark(9); //the .jad's preset: the start
    Phone.WaitIdle();
    }

  private static void Down(int times) throws Exception
    {
    for (int i=0; i<times; i++)
      Phone.Game(Canvas.DOWN);
    }

  @Test
  public void MainMenuMovesAndBackShowsThePage() throws Exception
    {
    Phone.Game(Canvas.DOWN);
    Phone.WaitIdle();
    int start=Displayable1.ReadOffsetStart;
    Phone.Game(Canvas.FIRE);
    // Task 3 shows that a menu is open.
    assertEquals(3,Displayable1.Task);
    Down(2);
    Phone.Game(Canvas.UP);
    Phone.Game(Canvas.LEFT);
    Phone.WaitIdle();
    assertEquals(start,Displayable1.ReadOffsetStart);
    }

  @Test
  public void OpenBookBrowsesTheCard() throws Exception
    {
    // Builds a folder reached through the root "e/", holding an empty subfolder and other.txt.
    File shelf=new File(Phone.Card.getParentFile(),"e/shelf");
    new File(shelf,"empty").mkdirs();
    Phone.Book("../e/shelf/other.txt",Phone.Words(500).getBytes());
    Vector roots=new Vector();
    for (Enumeration e=FileSystemRegistry.listRoots(); e.hasMoreElements(); )
      roots.addElement(e.nextElement());
    Phone.Game(Canvas.FIRE);
    Phone.Game(Canvas.FIRE);
    // The number of DOWNs is the root's position in the list, in the same order the files menu
    // shows.
    Down(roots.indexOf("e/"));
    Phone.Game(Canvas.FIRE); //e/
    Phone.Game(Canvas.FIRE); //shelf/
    Down(TMyMMCFile.List("file:///e/shelf/").indexOf("file:///e/shelf/empty/"));
    // The empty folder opens a menu with no items, in which KeyDown handles only back.
    Phone.Game(Canvas.FIRE); //empty/, a menu with no items
    assertEquals(3,Displayable1.Task);
    Phone.Key(-7);           //back to shelf/
    Phone.Key(-7);           //back up to e/
    Phone.Game(Canvas.FIRE); //shelf/ again
    Down(TMyMMCFile.List("file:///e/shelf/").indexOf("file:///e/shelf/other.txt"));
    Phone.Game(Canvas.FIRE); //other.txt
    Phone.WaitIdle();
    assertEquals("file:///e/shelf/other.txt",Displayable1.CurrentFileName);
    assertEquals(0,Displayable1.ReadOffsetStart);
    Phone.Game(Canvas.DOWN);
    Phone.WaitIdle();
    int page=Displayable1.ReadOffsetStart;
    // Opening another book and then this one again returns to the page it was left on, so
    // positions are kept per file.
    Phone.Open(Book);
    Phone.Open("file:///e/shelf/other.txt");
    assertEquals(page,Displayable1.ReadOffsetStart);
    }

  @Test
  public void BookmarksStoreGoAndStayWithTheBook() throws Exception
    {
    assertEquals("Start of the book",Displayable1.BookMarkText[9]);
    Phone.Game(Canvas.DOWN);
    Phone.WaitIdle();
    int page=Displayable1.ReadOffsetStart;
    // -7 on the page opens the bookmarks menu from the text, so back returns to the page.
    Phone.Key(-7);
    assertFalse(Displayable1.BookmarksReturnToMenu);
    // Item 4 is bookmark slot 1, since the slots start after three fixed items.
    Down(4);
    Phone.Game(Canvas.FIRE); //stores bookmark 1
    assertEquals(page,Displayable1.BookMark[1]);
    assertTrue(Displayable1.BookMarkText[1].startsWith("word"));
    Phone.Game(Canvas.DOWN);
    // On slot 2 this key stores the current position whether or not the slot is set.
    Phone.Key(Canvas.KEY_POUND); //stores bookmark 2 anew
    assertEquals(page,Displayable1.BookMark[2]);
    Phone.Game(Canvas.LEFT);
    Phone.WaitIdle();
    Phone.Game(Canvas.DOWN);
    Phone.WaitIdle();
    Phone.Open(Phone.Book("another.txt","another book".getBytes()));
    Phone.Open(Book);
    Phone.Key(-7);
    Down(4);
    Phone.Game(Canvas.FIRE); //goes to bookmark 1
    Phone.WaitIdle();
    assertEquals(page,Displayable1.ReadOffsetStart);
    }

  @Test
  public void GoToPageAndFurthestRead() throws Exception
    {
    Phone.Key(Canvas.KEY_NUM7);
    Phone.Form("3",true);
    Phone.WaitIdle();
    // Page 3 is (3-1)*128 = 256, the inverse of the prefill in TMenu.
    assertEquals(256,Displayable1.ReadOffsetStart);
    Phone.Key(Canvas.KEY_NUM7);
    Phone.Form("99999",true);
    Phone.WaitIdle();
    // A page number past the end lands on the last page, which ends at the file's length.
    assertEquals(Displayable1.TextFile.Length,Displayable1.ReadOffsetEnd);
    int furthest=Displayable1.ReadOffsetStart;
    Phone.Key(Canvas.KEY_NUM7);
    // An empty entry leaves the form and returns to the bookmarks menu.
    Phone.Form("",true);
    Thread.sleep(200);
    assertEquals(3,Displayable1.Task);  //back in the bookmarks menu
    Phone.Game(Canvas.FIRE);            //go to page
    Phone.Form("1",true);
    Phone.WaitIdle();
    assertEquals(0,Displayable1.ReadOffsetStart);
    Phone.Key(-7);
    Down(2);
    // Item 2 returns to the furthest start offset reached, which was the last page.
    Phone.Game(Canvas.FIRE);            //furthest read
    Phone.WaitIdle();
    assertEquals(furthest,Displayable1.ReadOffsetStart);
    }

  @Test
  public void SearchFindsIgnoringCaseThenNextThenNotFound() throws Exception
    {
    // Cleared so that the search form starts empty.
    Displayable1.LastSearchString="";
    Phone.Key(Canvas.KEY_POUND);
    Phone.Form("needle",true);
    Phone.WaitIdle();
    // The first match is found despite its mixed case, and the page starts exactly at it.
    assertEquals(Text.indexOf("NeEdLe"),Displayable1.ReadOffsetStart);
    Phone.Key(Canvas.KEY_POUND);
    Phone.WaitIdle();
    assertEquals(Text.lastIndexOf("needle"),Displayable1.ReadOffsetStart);
    Phone.Key(Canvas.KEY_POUND);
    Phone.WaitIdle();
    // There is no later match, so a third search leaves the page where it was.
    assertEquals(Text.lastIndexOf("needle"),Displayable1.ReadOffsetStart);
    }
  }
