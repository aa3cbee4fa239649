/*
 * Drives the layout menu with key presses on a phone started once for the class, then checks what
 * each option does to the laid-out page or the menu's task. Tests share the Displayable1 option
 * fields, so a test that turns an option on turns it off again. OpenLayoutMenu and CloseMenus
 * follow the route TMenu takes from the page into the layout menu and back out.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest
  {
  @BeforeClass
  public static void StartPhone() throws Exception
    {
    Phone.Start("layout",true);
    }

  /**
   * FIRE opens the main menu, two DOWNs and FIRE pick its item 2 (layout), then the DOWNs reach
   * the layout item with the given index.
   */
  private static void OpenLayoutMenu(int item) throws Exception
    {
    Phone.Game(Canvas.FIRE);
    Phone.Game(Canvas.DOWN);
    Phone.Game(Canvas.DOWN);
    Phone.Game(Canvas.FIRE);
    for (int i=0; i<item; i++)
      Phone.Game(Canvas.DOWN);
    }

  /**
   * Two LEFT presses leave the layout menu for the main menu, then the main menu for the page; the
   * test then waits until the phone is idle.
   */
  private static void CloseMenus() throws Exception
    {
    Phone.Game(Canvas.LEFT);
    Phone.Game(Canvas.LEFT);
    Phone.WaitIdle();
    }

  //where the first page of the book ends
  private static int PageEnd(String name, String text) throws Exception
    {
    // Opens a new book under the current options and returns where its first page ends.
    Phone.Open(Phone.Book(name,text.getBytes()));
    return Displayable1.ReadOffsetEnd;
    }

  private static void WaitTask(int task) throws Exception
    {
    assertTrue(Phone.Until(() -> Displayable1.Task==task));
    }

  @Test
  public void LayoutMenuStepsSavesAndRelaysFromSamePlace() throws Exception
    {
    Phone.Open(Phone.Book("same.txt",Phone.Words(600).getBytes()));
    Phone.Game(Canvas.DOWN);
    Phone.WaitIdle();
    int start=Displayable1.ReadOffsetStart;
    int lines=Displayable1.PageLoader.LineCount;
    int spacing=Displayable1.g_YSpacing;
    // FIRE steps line spacing up by LAYOUTSTEP, which is one.
    OpenLayoutMenu(10); //line spacing
    Phone.Game(Canvas.FIRE);
    CloseMenus();
    assertEquals(spacing+1,Displayable1.g_YSpacing);
    // The page is laid out again from the same start offset, and fewer lines fit in it.
    assertEquals(start,Displayable1.ReadOffsetStart);
    assertTrue(Displayable1.PageLoader.LineCount<lines);
    // Clearing the field and loading again shows that the new spacing was saved with the global
    // options.
    Displayable1.g_YSpacing=0;
    Common.LoadGlobalOptions();
    assertEquals(spacing+1,Displayable1.g_YSpacing);
    }

  @Test
  public void LayoutRules() throws Exception
    {
    String words=Phone.Words(300);
    int wrapped=PageEnd("words.txt",words);
    // By default the page ends just after whitespace, so no word is split.
    assertTrue(words.charAt(wrapped-1)<=' ');
    Displayable1.g_CutWords=true;
    // With word cutting, lines are filled to the edge, so the page reaches further.
    assertTrue(PageEnd("words.txt",words)>wrapped);
    Displayable1.g_CutWords=false;

    // Five spaces between words, so trimming spaces fits more text.
    String spaces=words.replace(" ","     ");
    int plain=PageEnd("spaces.txt",spaces);
    Displayable1.g_TrimSpaces=true;
    assertTrue(PageEnd("spaces.txt",spaces)>plain);
    Displayable1.g_TrimSpaces=false;

    // Each word on its own line; once line breaks are trimmed, more than three times as much fits.
    String lines=words.replace(" ","\n");
    plain=PageEnd("lines.txt",lines);
    Displayable1.g_TrimCRLF=true;
    assertTrue(PageEnd("lines.txt",lines)>plain*3);
    Displayable1.g_TrimCRLF=false;

    // A hyphen and CRLF after every 'd', which RemoveCuts joins back into one word.
    String cuts=words.replace("d","d-\r\n");
    plain=PageEnd("cuts.txt",cuts);
    Displayable1.g_RemoveCuts=true;
    assertTrue(PageEnd("cuts.txt",cuts)>plain*3/2);
    Displayable1.g_RemoveCuts=false;

    // The indent moves the first line's text right by exactly one font height.
    int left=LeftmostInk();
    Displayable1.g_Indent=true;
    PageEnd("cuts.txt",cuts);
    assertEquals(left+Displayable1.PageLoader.font.height,LeftmostInk());
    Displayable1.g_Indent=false;

    //a slice drawn backwards is that slice alone
    int h=TMenu.font.height;
    Image forward=Image.createImage(60,h), backward=Image.createImage(60,h);
    // The bytes "AB" at offset 2 of "abAB", drawn with the backward flag, must give the same
    // pixels as "BA" drawn forward.
    TMenu.font.DrawText(forward.getGraphics(),0,0,"BA".getBytes(),0,2,false,false);
    TMenu.font.DrawText(backward.getGraphics(),0,0,"abAB".getBytes(),2,2,true,false);
    int[] a=new int[60*h], b=new int[60*h];
    forward.getRGB(a,0,60,0,0,60,h);
    backward.getRGB(b,0,60,0,0,60,h);
    assertArrayEquals(a,b);
    }

  //the first column with text on the screen's first line
  private static int LeftmostInk()
    {
    // Scans columns from the left and, in each column, the rows of the first text line starting at
    // y 1. It returns the first x with a black pixel, ignoring alpha, or -1 if there is none.
    int width=Displayable1.ScreenWidth;
    int[] row=new int[width];
    for (int x=0; x<width; x++)
      for (int y=0; y<Displayable1.PageLoader.font.height; y++)
        {
        Displayable1.ScreenImage.getRGB(row,0,width,0,y+1,width,1);
        if ((row[x]&0xFFFFFF)==0)
          return x;
        }
    return -1;
    }

  @Test
  public void CodePageAndNegativeShowOnThePage() throws Exception
    {
    // The Polish letters are encoded as ISO-8859-2, so they decode to the expected text only under
    // that code page.
    Phone.Open(Phone.Book("latin2.txt",("g\u0119\u015bl\u0105 ja\u017a\u0144 "+Phone.Words(100)).getBytes("ISO-8859-2")));
    OpenLayoutMenu(0);
    Phone.Game(Canvas.FIRE); //ISO-8859-2
    for (int i=0; i<5; i++)
      Phone.Game(Canvas.DOWN);
    Phone.Game(Canvas.FIRE); //negative
    CloseMenus();
    assertTrue(Displayable1.GetBookmarkText().startsWith("g\u0119\u015bl\u0105 ja\u017a\u0144"));
    int[] pixel=new int[1];
    // Once negative is on, the bottom middle pixel is black.
    Displayable1.ScreenImage.getRGB(pixel,0,1,Displayable1.ScreenWidth/2,Displayable1.ScreenHeight-1,1,1);
    assertEquals(0,pixel[0]&0xFFFFFF);
    Displayable1.g_Negative=false;
    }

  @Test
  public void FontAndColourPreviewThenMenuAgain() throws Exception
    {
    // Item 4 (font) shows the preview as task 18 and then returns to the menu as task 3; three
    // DOWNs reach item 7 (text colour), whose preview is task 20.
    OpenLayoutMenu(4);
    Phone.Game(Canvas.FIRE);
    WaitTask(18);
    WaitTask(3);
    Phone.Game(Canvas.DOWN);
    Phone.Game(Canvas.DOWN);
    Phone.Game(Canvas.DOWN);
    Phone.Game(Canvas.FIRE);
    WaitTask(20);
    WaitTask(3);
    CloseMenus();
    }

  @Test
  public void FontErrorFallsBackToStandardFont() throws Exception
    {
    // The font item starts from the index of the font that is currently loaded.
    Displayable1.g_FontId=Displayable1.PageLoader.font.Id;
    Common.resstr[88]="missing"; //the large font's file can't be read
    OpenLayoutMenu(4);
    // Steps through the fonts, waiting out each preview, until the font at index 10. The FIRE
    // after the loop moves to index 11, the top of item 4's range.
    while (Displayable1.g_FontId!=TFontManager.FontIds[10])
      {
      Phone.Game(Canvas.FIRE);
      WaitTask(18);
      WaitTask(3);
      }
    Phone.Game(Canvas.FIRE);
    WaitTask(18);
    WaitTask(3);
    CloseMenus();
    // The loader ends up with font type 0 and Id 5 instead of the font whose file cannot be read.
    assertEquals(0,Displayable1.PageLoader.font.type);
    assertEquals(5,Displayable1.PageLoader.font.Id);
    }
  }
