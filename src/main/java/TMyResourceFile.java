/*
 * Read-only access to a JAR resource named with a resource: prefix, streamed through TMyFile; any
 * Write throws.
 */
import java.io.IOException;
import java.io.InputStream;

public class TMyResourceFile extends TMyFile
  {
  private String ResName;

  public TMyResourceFile(String name) throws IOException
    {
    // Drops the 9-character prefix, so resource:res/cp.bin becomes /res/cp.bin.
    ResName="/"+name.substring(9);
    Seek(0);
    if (In==null)
      throw new IOException(name);
    Length=0;
    byte[] buf=new byte[1024];
    int n;
    // The length is found by reading the whole stream once. The stream is then closed, and the
    // first Read reopens it through Seek.
    while ((n=In.read(buf))>0)
      Length+=n;
    CloseStream();
    Pos=0;
    }

  public static boolean IsResourceFile(String name)
    {
    return name.startsWith("resource:");
    }

  protected InputStream OpenStream() throws IOException
    {
    return getClass().getResourceAsStream(ResName);
    }

  public void Write(byte[] buf, int off, int len) throws IOException
    {
    throw new IOException("read only");
    }
  }
