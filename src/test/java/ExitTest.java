import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
  {
  @Test
  public void ExitSavesBookAndPage() throws Exception
    {
    // the offset reached before exit; the next start must reopen the same book there in font type
    // 1.
    int offset=Phone.RunBefore("exit","exit");
    assertTrue(offset>0);
    Phone.Start("exit",false);
    assertEquals("file:///c/book.txt",Displayable1.CurrentFileName);
    assertEquals(offset,Displayable1.ReadOffsetStart);
    assertEquals(1,Displayable1.PageLoader.font.type);
    }
  }
