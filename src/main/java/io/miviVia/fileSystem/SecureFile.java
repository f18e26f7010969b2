/*
 * Keeps a named file's contents in memory as a byte array and hands itself to SecureFileSystem for
 * saving, deleting and flushing. Content arrives through putData and its string and JSON variants,
 * or through a stream from getOutputStream whose close copies the written bytes into data. A dirty
 * flag records unsaved changes, so close and flush save only when something changed. equals and
 * hashCode use the file name alone.
 */
package io.miviVia.fileSystem;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

public final class SecureFile
  {
  private String fileName;
  private byte[] data;
  /**
   * Current output stream; its own close sets this to null, so the next getOutputStream call
   * starts a fresh buffer.
   */
  private ByteArrayOutputStream bos;
  private ByteArrayInputStream bis;
  private boolean dirty;
  private boolean isClosed = false;
  private SecureFile()
    {
    }
  SecureFile(String fileName)
    {
    this.fileName = fileName;
    }
  public SecureFile setFileName(String fileName)
    {
    if(!Objects.equals(this.fileName, fileName))
      {
      this.fileName = fileName;
      dirty = true;
      }
    return this;
    }
  public String getFileName()
    {
    return fileName;
    }
  public InputStream getInputStream()
    {
    bis = new ByteArrayInputStream(data);
    return bis;
    }
  public byte[] getData()
    {
    // Closing an open stream first moves its bytes into data, so callers see what was written to
    // it.
    if(bos != null && !isClosed)
      {
      try
        {
        bos.close();
        }
      catch(IOException ex)
        {
        ex.printStackTrace();
        }
      }
    return data;
    }
  public void putData(byte[] data)
    {
    // Content comparison: writing identical bytes does not mark the file dirty.
    if(!Arrays.equals(this.data, data))
      {
      this.data = data;
      dirty = true;
      }
    }
  public void putString(String string)
    {
    this.putData(string.getBytes());
    }
  public String getString()
    {
    // Both null and zero-length data give null.
    if(!isEmpty())
      return new String(data);
    return null;
    }
  public void putJSON(JSONObject json)
    {
    this.putData(json.toString(0).getBytes());
    }
  public void putJSON(JSONArray json)
    {
    this.putData(json.toString(0).getBytes());
    }
  public JSONObject getJSONObject()
    {
    // With no data yet, returns an empty object instead of parsing.
    if(data != null)
      return new JSONObject(new String(data));
    else
      return new JSONObject();
    }
  public JSONArray getJSONArray()
    {
    return new JSONArray(new String(data));
    }
  public long length()
    {
    if(data == null)
      return 0;
    else
      return data.length;
    }
  public boolean isEmpty()
    {
    if(data == null)
      return true;
    else
      return data.length == 0;
    }
  public OutputStream getOutputStream()
    {
    if(bos == null)
      {
      isClosed = false;
      bos = new ByteArrayOutputStream()
       {
       @Override
       public void close() throws IOException
         {
         super.close();
         // putData marks the file dirty only when these bytes differ from the current data.
         SecureFile.this.putData(toByteArray());
         SecureFile.this.isClosed = true;
         SecureFile.this.bos = null;
         }
       };
      }
    return bos;
    }
  public boolean delete()
    {
    return SecureFileSystem.deleteSecureFile(this);
    }
  public void save()
    {
    if(bos != null && !isClosed)
      {
      try
        {
        bos.close();
        }
      catch(IOException ex)
        {
        ex.printStackTrace();
        }
      }
    // dirty is cleared before queuing; the write itself is left to SecureFileSystem.
    dirty = false;
    SecureFileSystem.queueSecureFileToSave(this);
    }
  public void close()
    {
    if(dirty)
      save();
    }
  public void flush()
    {
    if(dirty)
      save();
    // Called even when this file was not dirty.
    SecureFileSystem.flushSecureFiles();
    }
  public static SecureFile fromString(String dataString)
    {
    SecureFile result = new SecureFile();
    // A null string yields a file with no data; the file name stays unset in either case.
    if(dataString != null)
      result.data = Base64.getDecoder().decode(dataString);
    return result;
    }
  @Override
  public boolean equals(Object o)
    {
    if(this == o)
      return true;
    if(o == null || getClass() != o.getClass())
      return false;
    return fileName.equals(((SecureFile) o).fileName);
    }
  @Override
  public int hashCode()
    {
    return fileName.hashCode();
    }
  }
