/*
 * Holds one executed command's record (alias, command line, log file path, exit code, time and
 * captured output) read either from a record inside an open log file or from a whole
 * single-command file. Both constructors cap output at MAX_OUT_SIZE and replace larger output with
 * a message giving its size. Every field is final and is only read back through the getters.
 */
package os.tools.batch;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * This class represents a served request. It stores the interesting info
 * to present to the user.
 *
 */
public class script implements Serializable{
  
  /**
   * Maximum number of bytes to read from the command output file.
   * If the file was really broken, we may have to fight with huge files.
   *  
   */
  private static final int MAX_OUT_SIZE = 2*1024*1024 ;//2MB
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Version of the log file. Currently useless.
   */
  private final byte version;
  
  /**
   * Name of the command executed.
   */
  private final String alias; 
  
  /**
   * Command line executed.
   */
  private final String cmdLine;
  
  /**
   * Output of the command
   */
  private final String output;
  
  /**
   * File log where the command is stored.
   */
  private final String file;

  /**
   * When command was executed.
   */
  private final long hora;
  
  /**
   * Exit code of the command.
   */
  private final int eCode;
  
  /**
   * Constructor. Reads a served request from an already opened log file.
   * @param raf Log file positioned at the start of the request.
   */
  public script( RandomAccessFile raf)throws IOException 
  {
    // Records in a shared log carry no version or time, so both stay 0; the caller owns raf, must
    // position it at a record, and gets it back just past this record's output.
    version=0;
    alias = raf.readUTF();
    cmdLine = raf.readUTF();
    file = raf.readUTF();
    eCode = raf.readInt();
    long oSize=raf.readLong();
    hora = 0;
    // Oversized output is skipped rather than read so the pointer still lands after the record;
    // with oSize 3145728, output becomes "Command output too long 3145728".
    if (oSize>MAX_OUT_SIZE)
    {
      output="Command output too long "+oSize;
      while (oSize>0) {
        int skip=(int)Math.min(Integer.MAX_VALUE, oSize);
        raf.skipBytes(skip);
        oSize-=skip;
      }
    }
    else
    {
      byte buff[];
      // oSize is at most 2 MB here, so the int cast cannot overflow; the bytes are decoded with
      // the platform default charset.
      buff=new byte[(int)oSize];
      raf.read(buff);
      output = new String(buff);
    }

  }
  
  public script(File f) throws IOException 
  {
    // The layout is a version byte, an int exit code, a flag byte, the time as a long, then three
    // UTF strings, with everything after them taken as output; this constructor opens and closes
    // the file itself.
    RandomAccessFile raf= new RandomAccessFile(f,"r");
    version = raf.readByte();
    
    int code=raf.readInt();
    if (raf.readByte()==0)
    {
      eCode = code;
    }
    else
      eCode= -8888; // command not found
    hora = raf.readLong();
    alias = raf.readUTF();
    cmdLine = raf.readUTF();
    file = raf.readUTF();
    // The output length is whatever remains, so a 100-byte file with the pointer at 60 leaves 40
    // bytes of output.
    long fLeftSize= f.length()-raf.getFilePointer();
    
    if (fLeftSize<0)
      throw new RuntimeException("UX");

    
    if (fLeftSize>MAX_OUT_SIZE)
    {
      output="Command output too long "+fLeftSize;
      long oSize=fLeftSize;
      while (oSize>0) {
        int skip=(int)Math.min(Integer.MAX_VALUE, oSize);
        raf.skipBytes(skip);
        oSize-=skip;
      }
    }
    else
    {
      byte buff[];
      buff=new byte[(int)fLeftSize];
      raf.read(buff);
      output = new String(buff);
    }
    raf.close();


  }

  /**
   * Get the name of the command executed.
   * @return Name of the command.
   */
  public String getAlias() {
    return alias;
  }
  
  /**
   * Get the exit code of the command executed
   * @return Exit code of the command.
   */
  public int getExitCode() {
    return eCode;
  }

  /**
   * Get the output of the command executed 
   * @return The output of the command.
   */
  public String getOutput() {
    return output;
  }

  /**
   * Get the command line executed
   * @return The command line executed.
   */
  public String getCmdLine() {
    return cmdLine;
  }

  /**
   * Get the filepath of the file where the command has been stored
   * @return The filepath of the file where the command has been stored
   */
  public String getFile() {
    return file;
  }

  /**
   * Get milliseconds from when the epoch of when the command has been executed.
   * @return Milliseconds from when the epoch of when the command has been executed.
   */
  public long getHora() {
    return hora;
  }



}
