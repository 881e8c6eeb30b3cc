/*
 * Loads the image named by url on demand and can drop it again; the URL prefix selects the source.
 * Any failure is swallowed and leaves image null, so isLoaded reports false and a later load tries
 * again.
 */
package deit;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageItem extends Resource
{

    public Image image = null;

    public final void load()
    {
        // An image that is already loaded is not read again.
        if (image != null) return;

        try
        {
            if (url.startsWith("file://"))
            {
                image = Image.createImage(ResourceLoader.getPath(url));
            }
            else if (url.startsWith("offset://"))
            {
                // An offset entry holds a 4-byte big-endian length followed by that many bytes of
                // encoded image data.
                DataInputStream dis = new DataInputStream(ResourceLoader.open(url));

                int length = dis.readInt();
                byte[] data = new byte[length];

                dis.readFully(data);
                image = Image.createImage(data, 0, length);
                dis.close();
            }
            else
            {
                InputStream is = ResourceLoader.open(url);
                if (is != null) { image = Image.createImage(is); is.close(); }
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void unload()
    {
        if (image != null)
        {
            image = null;
        }
    }

    public final boolean isLoaded()
    {
        return image != null;
    }

}
