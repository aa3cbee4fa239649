/*
 * Lays out book pages on a background thread and draws them into a three-image cache. The UI
 * thread calls LoadNextPage, LoadPrevPage or Search, which use a matching cached page if there is
 * one. Otherwise they hand a job to the loader thread through Job, JobOffset and JobEvent. When
 * the job ends, Job returns to 0 and MIDlet1.Canvas.NotifyTaskDone is called. Layout reads the
 * book through a 4096-byte window over Displayable1.TextFile. Abort is checked in the layout and
 * search loops so a caller can cancel a job, and AbortCurrentJob also waits for the job to end.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//lays pages out in the background and keeps the last few in a cache
public class TPageLoader implements Runnable
  {
  private static final int CACHESIZE=3;
  public Image[]    Cache_Image=new Image[CACHESIZE];
  public Graphics[] Cache_Graphics=new Graphics[CACHESIZE];
  /**
   * -1 marks a slot that is empty or still being drawn.
   */
  public int[]      Cache_OffsetStart=new int[CACHESIZE];
  public int[]      Cache_OffsetEnd=new int[CACHESIZE];
  /**
   * The slot holding the page last found in the cache or last drawn.
   */
  public int        Cache_Pointer;
  public int        LineCount=1;
  public TMyFont    font;
  public int        SearchPos=-1;

  private volatile int     Job=0; //0 idle, 1 next page, 2 previous page, 3 search
  private volatile boolean Abort;
  private volatile boolean bExit;
  private int              JobOffset;
  private String           SearchText;
  private int              LastSlot;
  private TEvent           JobEvent=new TEvent();
  private Thread           LoaderThread;

  private byte[] Buf=new byte[4096]; //a piece of the book
  private int    BufStart;
  private int    BufEnd;
  /**
   * Holds one laid-out line; characters past 1024 are still measured but not stored.
   */
  private byte[] LineBuf=new byte[1024];
  private int    LineLen;
  private int    LinesLaid;

  public TPageLoader(int width, int height)
    {
    CreateCache(width,height);
    LoaderThread=new Thread(this);
    LoaderThread.start();
    }

  private void CreateCache(int width, int height)
    {
    for (int Count1=0; Count1<CACHESIZE; Count1++)
      {
      Cache_Image[Count1]=null;
      // The old image is dropped first so it can be reclaimed before the new one is allocated.
      Cache_Image[Count1]=Image.createImage(width,height);
      Cache_Graphics[Count1]=Cache_Image[Count1].getGraphics();
      }
    ClearCache();
    }

  private void ClearCache()
    {
    for (int Count1=0; Count1<CACHESIZE; Count1++)
      Cache_OffsetStart[Count1]=-1;
    // BufEnd 0 empties the byte window, so the next ByteAt reloads it.
    BufEnd=0;
    if (font!=null)
      LineCount=Math.max(1,(TextBottom()-TextTop()+Displayable1.g_YSpacing)/(font.height+Displayable1.g_YSpacing));
    }

  public void SetNewParameters(TMyFont newFont)
    {
    AbortCurrentJob();
    font=newFont;
    ClearCache();
    }

  public void SetNewScreenSize()
    {
    AbortCurrentJob();
    CreateCache(Displayable1.ScreenWidth,Displayable1.ScreenHeight);
    }

  public boolean isIdle()
    {
    return Job==0;
    }

  private boolean StartJob(int job, int offset)
    {
    // Only one job runs at a time: a running one is cancelled and awaited first.
    if (Job!=0)
      AbortCurrentJob();
    Abort=false;
    // JobOffset is set before the volatile Job, so the loader thread sees the offset once it sees
    // the job.
    JobOffset=offset;
    Job=job;
    JobEvent.FireEvent();
    return true;
    }

  //the page starting at offset (at or past the end: the last page); false when it was cached
  public boolean LoadNextPage(int offset)
    {
    int length=Displayable1.TextFile.Length;
    // A cache hit is the page starting at offset or, for an offset at or past the end, any page
    // that reaches the end.
    for (int Count1=0; Count1<CACHESIZE; Count1++)
      if ((Cache_OffsetStart[Count1]>=0) && ((Cache_OffsetStart[Count1]==offset) || ((offset>=length) && (Cache_OffsetEnd[Count1]>=length))))
        {
        Cache_Pointer=Count1;
        return false;
        }
    // On a miss at or past the end, the job lays out the page that ends at the file's end, which
    // is the last page.
    if (offset>=length)
      return StartJob(2,length);
    return StartJob(1,offset);
    }

  //the page ending at offset
  public boolean LoadPrevPage(int offset)
    {
    // At or before the start there is no earlier page, so the first page is used.
    if (offset<=0)
      return LoadNextPage(0);
    for (int Count1=0; Count1<CACHESIZE; Count1++)
      if ((Cache_OffsetStart[Count1]>=0) && (Cache_OffsetStart[Count1]<offset) && (Cache_OffsetEnd[Count1]==offset))
        {
        Cache_Pointer=Count1;
        return false;
        }
    return StartJob(2,offset);
    }

  //SearchPos: the first match at or after from, ignoring case, or -1
  public void Search(String text, int from)
    {
    SearchText=text;
    SearchPos=-1;
    StartJob(3,from);
    }

  public void AbortCurrentJob()
    {
    Abort=true;
    // Polls, calling hxshared.sleep(5) between checks, until the loader is idle; a dead loader
    // thread also ends the wait.
    while ((Job!=0) && LoaderThread.isAlive())
      hxshared.sleep(5);
    }

  public void InformAbortCurrentJob()
    {
    // Sets the flag without waiting for the job to end.
    Abort=true;
    }

  public void Shutdown()
    {
    bExit=true;
    JobEvent.FireEvent();
    }

  public void run()
    {
    while (!bExit)
      {
      // The one-second timeout makes the loop recheck bExit even when no job arrives.
      JobEvent.WaitForEvent(1000);
      if (Job==0)
        continue;
      try
        {
        if (Job==3)
          DoSearch();
          else
          DoPage();
        } catch (Exception e) {}
      // Job returns to 0 and NotifyTaskDone is called after success, abort or exception alike.
      Job=0;
      if (MIDlet1.Canvas!=null)
        MIDlet1.Canvas.NotifyTaskDone();
      }
    }

  private void DoPage() throws IOException
    {
    // Slots are taken round-robin from the last one used, skipping a slot that holds the page
    // currently shown.
    int slot=LastSlot;
    //never the page on screen
    do
      slot=(slot+1)%CACHESIZE;
    while ((Cache_OffsetStart[slot]>=0) && (Cache_OffsetStart[slot]==Displayable1.ReadOffsetStart) && (Cache_OffsetEnd[slot]==Displayable1.ReadOffsetEnd));
    LastSlot=slot;
    // The slot is marked empty while it is drawn, so a half-drawn image never matches a lookup.
    // Its offsets are stored only when layout finishes without an abort.
    Cache_OffsetStart[slot]=-1;
    int start=JobOffset;
    int limit=Displayable1.TextFile.Length;
    // Job 2 lays out the page that ends at JobOffset, so that page's start has to be found first.
    if (Job==2)
      {
      limit=JobOffset;
      start=FindPageStart(limit);
      }
    int end=Layout(start,limit,Cache_Graphics[slot],null);
    if (Abort)
      return;
    Cache_OffsetStart[slot]=start;
    Cache_OffsetEnd[slot]=end;
    Cache_Pointer=slot;
    }

  //where the page that ends at end starts
  private int FindPageStart(int end) throws IOException
    {
    // A ring of the starts of the last LineCount+1 lines.
    int[] starts=new int[LineCount+1];
    int window=LineCount*(TextRight()-TextLeft())/2+64;
    while (!Abort)
      {
      int from=Math.max(0,end-window);
      Layout(from,end,null,starts);
      if (LinesLaid>LineCount)
        return starts[(LinesLaid-LineCount)%starts.length];
      // Starting from the file's beginning, having too few lines for a page means the page is the
      // first one.
      if (from==0)
        return 0;
      window*=2;
      }
    return 0;
    }

  private int TextTop()
    {
    // A status bar in mode 1 sits at the top and one in mode 2 at the bottom.
    return (Displayable1.g_TopBorder ? 1 : 0)+(Displayable1.g_StatusBar==1 ? TStatusBar.StatusBarHeight : 0);
    }

  private int TextBottom()
    {
    return Displayable1.ScreenHeight-(Displayable1.g_StatusBar==2 ? TStatusBar.StatusBarHeight : 0);
    }

  private int TextLeft()
    {
    return Displayable1.g_LeftBorder ? 3 : 0;
    }

  private int TextRight()
    {
    return Displayable1.ScreenWidth-1-(Displayable1.g_ScroollBar ? 3 : 0);
    }

  private int ByteAt(int pos) throws IOException
    {
    if ((pos<BufStart) || (pos>=BufEnd))
      {
      TMyFile file=Displayable1.TextFile;
      if ((pos<0) || (pos>=file.Length))
        return -1;
      // The window starts 256 bytes before pos, so the backward looks of IsParagraphStart stay
      // inside it; pos 5000 loads from 4744.
      BufStart=Math.max(0,pos-256);
      // Seek and Read run under the file's lock, so other code that locks the same file can't move
      // its position between them.
      synchronized (file)
        {
        file.Seek(BufStart);
        BufEnd=BufStart+file.Read(Buf,0,Buf.length);
        }
      }
    return Buf[pos-BufStart]&0xff;
    }

  //the line break at pos ends a paragraph: with g_TrimCRLF only when an empty line follows
  private boolean IsHardBreak(int pos) throws IOException
    {
    if (!Displayable1.g_TrimCRLF)
      return true;
    // Skips any '\r' after the newline. The break is hard only when another '\n' or the end of the
    // file follows, so "a\nb" joins with a space while "a\n\r\nb" stays split.
    pos++;
    while (ByteAt(pos)=='\r')
      pos++;
    return (ByteAt(pos)=='\n') || (ByteAt(pos)<0);
    }

  private boolean IsParagraphStart(int pos) throws IOException
    {
    return (pos==0) || ((ByteAt(pos-1)=='\n') && IsHardBreak(pos-1));
    }

  //lays out the line at pos into LineBuf, returns where the next line starts
  private int LayoutLine(int pos, int limit, boolean paragraph) throws IOException
    {
    // With g_Indent, a paragraph start is indented by one font height in pixels.
    int x=TextLeft()+(paragraph && Displayable1.g_Indent ? font.height : 0);
    int spaceSrc=-1;
    int spaceLen=0;
    LineLen=0;
    while (pos<limit)
      {
      int ch=ByteAt(pos);
      if (ch=='\r')
        {
        pos++;
        continue;
        }
      if (ch=='\n')
        {
        if (IsHardBreak(pos))
          return pos+1;
        // A soft newline is laid out as a space.
        ch=' ';
        }
        else
        if (Displayable1.g_RemoveCuts && (ch=='-') && (LineLen>0) && (LineBuf[LineLen-1]!=' ') && ((ByteAt(pos+1)=='\n') || ((ByteAt(pos+1)=='\r') && (ByteAt(pos+2)=='\n'))))
          {
          //a hyphen at the end of a line: join the word
          pos+=ByteAt(pos+1)=='\n' ? 2 : 3;
          continue;
          }
      if (ch=='\t')
        ch=' ';
      // Spaces are dropped at the start of a continued line, and repeated spaces are dropped when
      // g_TrimSpaces is set; a paragraph keeps its leading spaces.
      if ((ch==' ') && (((LineLen==0) && !paragraph) || (Displayable1.g_TrimSpaces && (LineLen>0) && (LineBuf[LineLen-1]==' '))))
        {
        pos++;
        continue;
        }
      int w=font.CharWidth((byte)ch)+(Displayable1.g_XSpacing ? 1 : 0);
      // The LineLen>0 test puts at least one character on every line, so layout always moves
      // forward, even for a glyph wider than the text area.
      if ((x+w>TextRight()) && (LineLen>0))
        {
        // A space that doesn't fit is consumed by the break.
        if (ch==' ')
          return pos+1;
        // Without g_CutWords the line is cut back to the last space, which is left out, and the
        // next line starts after it. With g_CutWords, or when no space has been seen, the word is
        // split before this character.
        if (!Displayable1.g_CutWords && (spaceSrc>=0))
          {
          LineLen=spaceLen;
          return spaceSrc+1;
          }
        return pos;
        }
      if (ch==' ')
        {
        spaceSrc=pos;
        spaceLen=LineLen;
        }
      if (LineLen<LineBuf.length)
        LineBuf[LineLen++]=(byte)ch;
      x+=w;
      pos++;
      }
    return pos;
    }

  //lays out from start up to limit: a page drawn into g, or (starts given) every line, their starts kept in starts
  private int Layout(int start, int limit, Graphics g, int[] starts) throws IOException
    {
    int top=TextTop();
    // When drawing, the whole page is first cleared to the background colour.
    if (g!=null)
      {
      g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
      g.setColor(font.backgroundColor);
      g.fillRect(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
      }
    int pos=start;
    LinesLaid=0;
    // Page layout stops after LineCount lines, while layout with starts runs on to limit.
    while ((pos<limit) && ((starts!=null) || (LinesLaid<LineCount)) && !Abort)
      {
      if (starts!=null)
        starts[LinesLaid%starts.length]=pos;
      boolean paragraph=IsParagraphStart(pos);
      pos=LayoutLine(pos,limit,paragraph);
      if (g!=null)
        DrawLine(g,top+LinesLaid*(font.height+Displayable1.g_YSpacing),paragraph);
      LinesLaid++;
      }
    //nothing but blanks left before the limit: the page takes them
    int p=pos;
    // Looks at up to 64 bytes, counting any byte at or below ' ' as blank.
    while ((p<limit) && (p-pos<64) && (ByteAt(p)<=' '))
      p++;
    if (p==limit)
      pos=limit;
    if ((g!=null) && Displayable1.g_ScroollBar)
      {
      int length=Math.max(1,Displayable1.TextFile.Length);
      int height=TextBottom()-top;
      g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
      g.setColor(font.textColor);
      g.drawLine(Displayable1.ScreenWidth-1,top,Displayable1.ScreenWidth-1,top+height-1);
      // The thumb starts at height*start/length and is as long as the page's share of the file, at
      // least 2 pixels; long arithmetic avoids int overflow on large files. With height 300, start
      // 5000 and length 100000, the thumb starts 15 pixels down and a 2000-byte page makes it 6
      // pixels long.
      g.fillRect(Displayable1.ScreenWidth-2,top+(int)((long)height*start/length),2,Math.max(2,(int)((long)height*(pos-start)/length)));
      }
    return pos;
    }

  private void DrawLine(Graphics g, int y, boolean paragraph)
    {
    int x=TextLeft()+(paragraph && Displayable1.g_Indent ? font.height : 0);
    // Right to left, the line is right-aligned: it takes one extra pixel per character with
    // g_XSpacing, and the indent is mirrored.
    if (Displayable1.g_R2L)
      x=TextRight()-font.TextWidth(LineBuf,LineLen)-(Displayable1.g_XSpacing ? LineLen : 0)-(x-TextLeft());
    if (!Displayable1.g_XSpacing)
      font.DrawText(g,x,y,LineBuf,0,LineLen,false,Displayable1.g_R2L);
      else
      for (int Count1=0; Count1<LineLen; Count1++)
        {
        // With g_XSpacing each character is drawn on its own with a one-pixel gap, walking from
        // the last character in right-to-left mode.
        int index=Displayable1.g_R2L ? LineLen-1-Count1 : Count1;
        font.DrawText(g,x,y,LineBuf,index,1,false,false);
        x+=font.CharWidth(LineBuf[index])+1;
        }
    g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
    }

  private void DoSearch() throws IOException
    {
    // Builds an upper-case character map for the font's code page, without accent removal. The
    // search text is upper-cased by String.toUpperCase, so case is ignored only as far as the two
    // mappings agree.
    String upper=MIDlet1.CPMan.CharMap(font.CodePage,false,(byte)1);
    String text=SearchText.toUpperCase();
    // last is the final start at which the text still fits, so ByteAt never reads past the file;
    // an empty text matches at the first position.
    int last=Displayable1.TextFile.Length-text.length();
    for (int pos=Math.max(0,JobOffset); (pos<=last) && !Abort; pos++)
      {
      int Count1=0;
      while ((Count1<text.length()) && (upper.charAt(ByteAt(pos+Count1))==text.charAt(Count1)))
        Count1++;
      if (Count1==text.length())
        {
        // SearchPos stays -1 when nothing matches or the search is aborted.
        SearchPos=pos;
        return;
        }
      }
    }
  }
