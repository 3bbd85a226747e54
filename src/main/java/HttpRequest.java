import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request at a time for XPlayerClient. send() returns at once and a worker thread does
 * a GET of url?b=data (data is already URL-safe). The caller polls isBusy(), hasError and
 * response. Every send, reset and cancel starts a new generation, so a worker that finishes
 * after them drops its answer.
 */
public final class HttpRequest
{
    volatile boolean hasError;
    volatile String response;

    private volatile boolean busy;
    private int generation;
    private HttpConnection current;

    public final void send(String url, String data)
    {
        Worker worker;
        synchronized (this)
        {
            cancel();
            busy = true;
            worker = new Worker(generation,
                    url + (url.indexOf('?') < 0 ? '?' : '&') + "b=" + data);
        }
        worker.start();
    }

    public final boolean isBusy()
    {
        return busy;
    }

    public final void reset()
    {
        cancel();
    }

    /** Drops the request in flight (closing its connection) and clears busy, error and response. */
    public final synchronized void cancel()
    {
        generation++;
        close(current);
        current = null;
        busy = false;
        hasError = false;
        response = null;
    }

    private static void close(HttpConnection c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            } catch (IOException e)
            {
            }
        }
    }

    private final class Worker extends Thread
    {
        private final int gen;
        private final String url;

        Worker(int gen_, String url_)
        {
            gen = gen_;
            url = url_;
        }

        public void run()
        {
            HttpConnection c = null;
            String body = null;
            String failure = null;
            try
            {
                c = (HttpConnection) Connector.open(url);
                synchronized (HttpRequest.this)
                {
                    if (gen != generation)
                    {
                        close(c);
                        return;
                    }
                    current = c;
                }
                c.setRequestMethod(HttpConnection.GET);
                // The status comes first: an error status makes openInputStream throw.
                int code = c.getResponseCode();
                failure = "HTTP " + code;
                if (code == HttpConnection.HTTP_OK)
                {
                    // Read to the end: the length header is not always known.
                    InputStream in = c.openInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[256];
                    int n;
                    while ((n = in.read(buf)) != -1)
                    {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    body = new String(out.toByteArray(), "UTF-8").trim();
                }
            } catch (Exception e)
            {
                failure = e.toString();
            }
            synchronized (HttpRequest.this)
            {
                if (gen == generation)
                {
                    close(c);
                    current = null;
                    response = body;
                    hasError = (body == null);
                    if (hasError)
                    {
                        System.out.println("HttpRequest: " + url + ": " + failure);
                    }
                    busy = false;
                }
            }
        }
    }
}
