/*
 * Base for readable book and index files, tracking a byte position and offering big-endian reads
 * and writes. Subclasses supply the stream. When Data is set, the whole file is in memory and
 * reads copy from it. Otherwise reads go through one forward-only stream, which Seek reopens from
 * the start for any backward move.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class TMyFile
  {
  public int Length;
  protected int Pos;
  protected InputStream In=null;
  protected byte[] Data=null; //the whole file, when it is kept in memory (index files)

  protected abstract InputStream OpenStream() throws IOException;
  public abstract void Write(byte[] buf, int off, int len) throws IOException;

  public static TMyFile OpenFile(String name) throws Exception
    {
    if (TMyResourceFile.IsResourceFile(name))
      return new TMyResourceFile(name);
    return new TMyMMCFile(name,false);
    }

  public static String GetIndexFileName(String bookName)
    {
    if (TMyResourceFile.IsResourceFile(bookName))
      return TMyMMCFile.FirstRoot()+bookName.substring(bookName.lastIndexOf('/')+1)+".idx";
    return bookName+".idx";
    }

  public void Seek(int pos) throws IOException
    {
    if (Data==null)
      {
      // A stream can't go back, so a seek before Pos, or one with no stream open, reopens the
      // stream and skips forward from 0.
      if ((In==null) || (pos<Pos))
        {
        CloseStream();
        In=OpenStream();
        Pos=0;
        }
      while (Pos<pos)
        {
        long skipped=In.skip(pos-Pos);
        if (skipped<=0)
          break;
        Pos+=(int)skipped;
        }
      }
    Pos=pos;
    }

  public int Read(byte[] buf, int off, int len) throws IOException
    {
    int done=0;
    if (Data!=null)
      {
      // In memory, reads stop at Length: with Length 100, Pos 90 and len 20, only 10 bytes are
      // copied.
      done=Math.max(0,Math.min(len,Length-Pos));
      System.arraycopy(Data,Pos,buf,off,done);
      }
      else
      {
      if (In==null)
        Seek(Pos);
      while (done<len)
        {
        int n=In.read(buf,off+done,len-done);
        if (n<=0)
          break;
        done+=n;
        }
      }
    Pos+=done;
    return done;
    }

  public byte ReadByte() throws IOException
    {
    byte[] b=new byte[1];
    if (Read(b,0,1)!=1)
      throw new IOException("EOF");
    return b[0];
    }

  public int ReadWord() throws IOException
    {
    // Java evaluates operands left to right, so the first byte read is the high one: 0x12 then
    // 0x34 give 0x1234.
    return ((ReadByte()&0xff)<<8)|(ReadByte()&0xff);
    }

  public int ReadInt() throws IOException
    {
    return (ReadWord()<<16)|ReadWord();
    }

  public void Write(int value) throws IOException
    {
    // Big-endian, the same order ReadInt reads back.
    Write(new byte[]{(byte)(value>>24),(byte)(value>>16),(byte)(value>>8),(byte)value},0,4);
    }

  public void Write(byte value) throws IOException
    {
    Write(new byte[]{value},0,1);
    }

  public void Close()
    {
    CloseStream();
    }

  protected void CloseStream()
    {
    try
      {
      if (In!=null)
        In.close();
      } catch (IOException e) {}
    In=null;
    }
  }
