/*
 * File-system access through FileConnection for books, index files and a crash marker. A file
 * opened for reading is streamed through TMyFile's stream logic. A file opened for writing is read
 * whole into Data, and each Write saves the complete contents again. Static helpers find the first
 * file-system root, report free space, list a folder and manage the crash marker file in that
 * root.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class TMyMMCFile extends TMyFile
  {
  private static final String CRASHRECORD="reader.run";
  private FileConnection Conn;

  public TMyMMCFile(String name, boolean write) throws IOException
    {
    Conn=(FileConnection)Connector.open(name,write ? Connector.READ_WRITE : Connector.READ);
    // In write mode a missing file is created; in read mode the connection is closed and the
    // IOException carries the name.
    if (!Conn.exists())
      if (write)
        Conn.create();
        else
        {
        Conn.close();
        throw new IOException(name);
        }
    Length=(int)Conn.fileSize();
    if (write)
      {
      //an index file is small: it is kept whole and written through
      byte[] buf=new byte[Length];
      // Data is still null here, so Seek and Read use the stream once to load the whole file
      // before Data is set.
      Seek(0);
      Read(buf,0,Length);
      CloseStream();
      Data=buf;
      Pos=0;
      }
    }

  //read/write, created when missing; null when it can't be
  public static TMyMMCFile Open(String name)
    {
    try
      {
      return new TMyMMCFile(name,true);
      } catch (Exception e) { return null; }
    }

  protected InputStream OpenStream() throws IOException
    {
    return Conn.openInputStream();
    }

  public void Write(byte[] buf, int off, int len) throws IOException
    {
    // The array grows with 64 bytes to spare: with Length 100 and Pos 100, a 4-byte write makes a
    // 168-byte array and Length becomes 104.
    if (Pos+len>Data.length)
      {
      byte[] nd=new byte[Pos+len+64];
      System.arraycopy(Data,0,nd,0,Length);
      Data=nd;
      }
    System.arraycopy(buf,off,Data,Pos,len);
    Pos+=len;
    if (Pos>Length)
      Length=Pos;
    // The whole of Data up to Length is written from the start of the file, not only the changed
    // bytes.
    OutputStream out=Conn.openOutputStream();
    out.write(Data,0,Length);
    out.close();
    }

  public void Close()
    {
    CloseStream();
    try
      {
      Conn.close();
      } catch (IOException e) {}
    }

  public static String FirstRoot()
    {
    return "file:///"+FileSystemRegistry.listRoots().nextElement();
    }

  //true when the record was already there: the last run did not end through ShutDown
  public static boolean CreateCrashRecord()
    {
    try
      {
      FileConnection c=(FileConnection)Connector.open(FirstRoot()+CRASHRECORD);
      // Creates the marker if it is absent and reports whether it already existed; any error gives
      // false.
      boolean was=c.exists();
      if (!was)
        c.create();
      c.close();
      return was;
      } catch (Exception e) { return false; }
    }

  public static void DeleteCrashRecord()
    {
    try
      {
      FileConnection c=(FileConnection)Connector.open(FirstRoot()+CRASHRECORD);
      if (c.exists())
        c.delete();
      c.close();
      } catch (Exception e) {}
    }

  public static long SpaceAvailable()
    {
    try
      {
      FileConnection c=(FileConnection)Connector.open(FirstRoot(),Connector.READ);
      long space=c.availableSize();
      c.close();
      return space;
      } catch (Exception e) { return 0; }
    }

  //the URLs in a folder (folders end with '/'), or the card's roots when folder is null
  public static Vector List(String folder)
    {
    // An error ends the listing, and the entries gathered so far are returned, possibly none.
    Vector list=new Vector();
    try
      {
      Enumeration e;
      FileConnection c=null;
      if (folder==null)
        e=FileSystemRegistry.listRoots();
        else
        {
        c=(FileConnection)Connector.open(folder,Connector.READ);
        e=c.list();
        }
      while (e.hasMoreElements())
        {
        String name=(String)e.nextElement();
        //the reader's own files are no books
        if (!name.endsWith(".idx") && !name.equals(CRASHRECORD))
          list.addElement((folder==null ? "file:///" : folder)+name);
        }
      if (c!=null)
        c.close();
      } catch (Exception ex) {}
    return list;
    }
  }
