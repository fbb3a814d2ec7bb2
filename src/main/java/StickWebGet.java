import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class StickWebGet
{
  static final int BUFFSIZE = 1024;

  /**
   * Returns null on any failure, including a malformed URL; otherwise the caller owns the stream
   * and must close it.
   */
  public InputStream getStream(String query)
  {
    try
    {
      // Sets the default for every URLConnection created later, not only this one.
      URLConnection.setDefaultAllowUserInteraction(false);

      // create the Url with the query and send it
      URL url = new URL(query);
      URLConnection urlConnection = url.openConnection();
      return urlConnection.getInputStream();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public Properties getPropertyContent(String query)
  {
    try
    {
      URLConnection.setDefaultAllowUserInteraction(false);

      // create the Url with the query and send it
      URL url = new URL(query);
      URLConnection urlConnection = url.openConnection();
      Properties properties = new Properties();
      // Properties.load reads the bytes as ISO 8859-1; any failure yields null.
      try (InputStream in = urlConnection.getInputStream())
      {
        properties.load(in);
      }
      return properties;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Returns null on any failure, discarding anything already read.
   */
  public String getStringContent(String query)
  {
    try
    {
      DataInputStream din;
      InputStream inputStream;
      byte buf[] = new byte[BUFFSIZE];
      int l = 0;
      ByteArrayOutputStream content = new ByteArrayOutputStream();

      URLConnection.setDefaultAllowUserInteraction(false);

      // create the Url with the query and send it
      URL url = new URL(query);
      URLConnection urlConnection = url.openConnection();
      inputStream = urlConnection.getInputStream();
      din = new DataInputStream(inputStream);

      // read till EOF from the Url
      try (din)
      {
        while (true)
        {
          l = din.read(buf, 0, BUFFSIZE);
          if (l == -1)
              break;
          // read out the content
          content.write(buf, 0, l);
        }
      }
      // decoded once at the end, so a character split between two reads stays whole
      return content.toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
