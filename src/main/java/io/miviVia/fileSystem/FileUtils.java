package io.miviVia.fileSystem;

import io.miviVia.MiviVia;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.MIMEType;
import io.miviVia.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.Tika;

public final class FileUtils
  {
  private static final Logger LOG = Logger.getLogger(FileUtils.class.getSimpleName());
  /**
   * Evaluated once at class load.
   */
  public static boolean hostIsWindows = Utils.getOperatingSystem().equals(Utils.OperatingSystem.windows);

  public static final Pattern WINDOWS_NETWORK_DIR_PATTERN;
  static
    {
    // Network form, e.g. "/C:/dir" gives group 1 "C:" and group 2 "/dir".
    WINDOWS_NETWORK_DIR_PATTERN = Pattern.compile("^/([a-zA-Z]:)(.*)");
    }

  public static final Pattern WINDOWS_NATIVE_DIR_PATTERN;
  static
    {
    // Native form, e.g. "C:\dir" gives group 1 "C:" and group 2 "\dir".
    WINDOWS_NATIVE_DIR_PATTERN = Pattern.compile("^([a-zA-Z]:)(.*)");
    }

  public static final Pattern WINDOWS_VIRTUAL_DIR_PATTERN;
  static
    {
    // Virtual form, e.g. "\C:\dir" gives groups "\", "C:" and "\dir".
    WINDOWS_VIRTUAL_DIR_PATTERN = Pattern.compile("^(\\\\)([a-zA-Z]:)(.*)");
    }
  public static final String NETWORK_SEPARATOR = "/";
  public static final char NETWORK_SEPARATOR_CHARACTER = '/';
  public static final String WINDOWS_SEPARATOR = "\\";
  public static final char WINDOWS_SEPARATOR_CHARACTER = '\\';

  private static final Tika tika = new Tika();

  /*========================================================*/
  /**
   * Determine whether host os is windows
   *
   * @return True if host file system is windows
   */
  /*========================================================*/
  public static boolean isHostWindows()
    //----------------------------------
    {
    return hostIsWindows;
    }

  /*=======================================================*/
  /**
   * Return the path separator for the native os files system
   *
   * @return String containing the host file system path separator
   */
  /*=======================================================*/
  public static String getHostSeparator()
    //-------------------------------------
    {
    return isHostWindows() ? WINDOWS_SEPARATOR : NETWORK_SEPARATOR;
    }

  /*=======================================================*/
  /**
   * Return the path separator for the native os files system
   *
   * @return character containing the host file system path separator
   */
  /*=======================================================*/
  public static char getHostSeparatorCharacter()
    //------------------------------------
    {
    return isHostWindows() ? WINDOWS_SEPARATOR_CHARACTER : NETWORK_SEPARATOR_CHARACTER;
    }

  /*=================================================*/
  /**
   * Get the file extension from a file object
   *
   * @param file
   *
   * @return String containing file extension
   */
  /*=================================================*/
  public static String getFileExtension(File file)
    //---------------------------------------------
    {
    String result;
    String fileName = file.getName();
    // Get file extension
    int index = fileName.lastIndexOf('.');
    // If their is a period and it is not the first character
    result = index > 0 ? fileName.substring(index + 1).toLowerCase() : "";
    return result;
    }

  /*================================================*/
  /**
   * Gets file content type from file object
   *
   * @param file
   *
   * @return FileContentType describing the file
   */
  /*================================================*/
  public static synchronized FileType getFileContentType(File file)
    //----------------------------------------------------------------------
    {
    try
      {
      if(file.isDirectory())
        return FileType.directory;
      String mimeType = tika.detect(file);
      FileType result = MIMEType.toFileType(mimeType);
      if(FileType.unknown.equals(result))
        LOG.log(Level.WARNING, "MIME Type {0} for file {1} was not converted property", new Object[]
        {
        mimeType, file.getName()
        });
      else
        LOG.log(Level.FINE, "Set fileContentType of {0} to {1}", new Object[]
        {
        file.getName(), result
        });
      return result;
      }
    catch(IOException e)
      {
      }
    // A read failure during detection yields unknown without logging.
    return FileType.unknown;

    }

  /*================================================================================*/
  /**
   * Constructs a {@link ContentDescriptor} object for a file.
   *
   * @param fromPathName Name of file
   * @param toPathName
   * @param contentDescription
   *
   * @return {@link ContentDescriptor} describing the file
   */
  /*================================================================================*/
  public static ContentDescriptor createContentDescriptor(String fromPathName, String toPathName, String contentDescription)
    //------------------------------------------------------------------------------------------------------------------
    {
    try
      {
      File data = new File(fromPathName);
      // A stream is opened only for regular files. Directories and missing paths get a null
      // stream. The opened stream is handed to the descriptor and not closed here.
      ContentDescriptor contentDescriptor = new ContentDescriptor(fromPathName, FileType.unknown
        , data.isFile() ? new FileInputStream(data) : null);
      contentDescriptor.setToFileName(FileUtils.hton(toPathName))
        .setWritePermission(data.canWrite())
        .setExecutePermission(data.canExecute())
        .setContentDescription(contentDescription)
        .setFileContentType(getFileContentType(data));
      // Throws for a missing path, which makes this method log and return null.
      BasicFileAttributes basicFileAttributes = Files.readAttributes(data.toPath(), BasicFileAttributes.class);
      contentDescriptor.setCreateTime(basicFileAttributes.creationTime().toMillis())
        .setLastModifiedTime(basicFileAttributes.lastModifiedTime().toMillis())
        .setLastAccessTime(basicFileAttributes.lastAccessTime().toMillis());
      return contentDescriptor;
      }
    catch(IOException ex)
      {
      LOG.log(Level.WARNING, "Failed to create content descriptor, fromPathName=" + fromPathName + ", toPathName=" + toPathName + ", contentDescription=" + contentDescription, ex);
      ex.printStackTrace();
      }
    return null;
    }

  /*================================================================================*/
  /**
   * Constructs a {@link ContentDescriptor} for a new star bundle file in the user home directory.
   *
   * @param contentDescription
   *
   * @return {@link ContentDescriptor} describing the star bundle
   */
  /*================================================================================*/
  public static ContentDescriptor createStarBundle(String contentDescription)
    {
    // Random name in the user home. No file is created here and there is no content stream.
    String starBundleFileName = MiviVia.getUserHome().toString() + File.separator + UUID.randomUUID();
    ContentDescriptor contentDescriptor = new ContentDescriptor(starBundleFileName, FileType.starBundle, (InputStream) null);
    contentDescriptor.setToFileName(FileUtils.hton(starBundleFileName))
      .setContentDescription(contentDescription);
    return contentDescriptor;
    }

  /*=================================================*/
  /**
   * Remove virtual host path details (if any) to pure host path is possible
   *
   * @param virtualHostPathName
   *
   * @return String containing pure host path
   */
  /*=================================================*/
  public static String vtop(String virtualHostPathName)
    //----------------------------------------------------
    {
    String result = virtualHostPathName;
    if(isHostWindows())
      {
      Matcher matcher = WINDOWS_VIRTUAL_DIR_PATTERN.matcher(virtualHostPathName);
      if(matcher.matches())
        result = matcher.group(2) + matcher.group(3);
      }
    LOG.log(Level.FINER, "virtual host [{0}] -> pure host [{1}]", new Object[]
      {
      virtualHostPathName, result
      });
    return result;
    }

  /*=================================================*/
  /**
   * Converts pure host path to a virtual host path, if necessary
   *
   * @param pureHostPathName
   *
   * @return String containing virtual host path
   */
  /*=================================================*/
  public static String ptov(String pureHostPathName)
    //-----------------------------------------------
    {
    String result = pureHostPathName;
    if(isHostWindows())
      {
      Matcher matcher = WINDOWS_NATIVE_DIR_PATTERN.matcher(pureHostPathName);
      if(matcher.matches())
        result = getHostSeparator() + matcher.group(1) + matcher.group(2);
      }
    LOG.log(Level.FINER, "Pure host [{0}] ->  virtual host [{1}]", new Object[]
      {
      pureHostPathName, result
      });
    return result;
    }

  /*=================================================*/
  /**
   * Converts a virtual host path to a network Path
   *
   * @param hostFilePath
   *
   * @return Path as string in network format
   */
  /*=================================================*/
  public static String hton(String hostFilePath)
    //------------------------------------------------
    {
    // Converts to virtual form, then turns backslashes into '/'. A pair of consecutive backslashes
    // becomes a single '/'. "C:\a\\b" becomes "\C:\a\\b" after ptov, then "/C:/a/b". "\\server"
    // becomes "/server". A run of three gives two slashes.
    String networkFilePath = ptov(hostFilePath);
    if(isHostWindows())
      {
      StringBuilder sb = new StringBuilder();
      boolean separatorDetected = false;
      for(int i = 0; i < networkFilePath.length(); i++)
        {
        char c = networkFilePath.charAt(i);
        // If this is a separator detected == true means that this is the second consecutive separator
        if(c == getHostSeparatorCharacter())
          {
          if(separatorDetected)
            {
            separatorDetected = false;
            sb.append(NETWORK_SEPARATOR_CHARACTER);
            }
          else
            {
            separatorDetected = true;
            }
          }
        else
          {
          if(separatorDetected)
            {
            sb.append(NETWORK_SEPARATOR_CHARACTER);
            separatorDetected = false;
            }
          sb.append(c);
          }
        }
      /*====================================*
       * Append the last separator if there *
       * is one                             *
       *====================================*/
      if(separatorDetected)
        {
        sb.append(NETWORK_SEPARATOR_CHARACTER);
        }
      networkFilePath = sb.toString();
      }
    LOG.log(Level.FINER, "virtual host [{0}] -> network [{1}]", new Object[]
      {
      hostFilePath, networkFilePath
      });
    return networkFilePath;
    }

  /*=================================================*/
  /**
   * Converts a network path to a virtual host path
   *
   * @param networkFilePath
   *
   * @return String virtual host path, not as a URI
   */
  /*=================================================*/
  public static String ntovh(String networkFilePath)
    //-----------------------------------------------
    {
    String hostFilePath = networkFilePath;
    if(isHostWindows())
      {
      StringBuilder sb = new StringBuilder();
      for(int i = 0; i < networkFilePath.length(); i++)
        {
        char c = networkFilePath.charAt(i);
        //----------------------------------------
        // Check if character is a network separator
        //----------------------------------------
        if(c == NETWORK_SEPARATOR_CHARACTER)
          sb.append(getHostSeparator());
        else
          {
          sb.append(c);
          }
        }
      hostFilePath = sb.toString();
      }
    LOG.log(Level.FINER, "network [{0}] -> virtual host [{1}]", new Object[]
      {
      networkFilePath, hostFilePath
      });
    return hostFilePath;
    }

  }
