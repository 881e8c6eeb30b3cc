/*
 * Plays 3GPP clips back to back on a canvas, from a stream that starts with a text header of
 * space-separated chunk sizes ended by 'Z'. run, started on its own thread after setup, reads each
 * chunk into memory and realizes a player for it while the previous chunk plays. It then waits for
 * END_OF_MEDIA, skipChunk or stop before switching players. Results reach the rest of the program
 * as doneState, errorState or outOfMemoryState on the EventBus, with details in getErrorMessage.
 * stop and playerUpdate coordinate with run through this object's monitor and the stopRequested
 * and finished flags.
 */
package deit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoPlayer implements Runnable, PlayerListener
{

    /**
     * Posted when run ends normally, including after a stop.
     */
    public static final Event doneState = new Event();
    public static final Event errorState = new Event();
    /**
     * Posted instead of errorState when memory runs out and there is no playing chunk to free, or
     * the retry fails.
     */
    public static final Event outOfMemoryState = new Event();
    /**
     * Set before an error event is posted, so listeners can read it through getErrorMessage.
     */
    private String errorMessage = "no error";
    
    private Canvas canvas = null;
    private InputStream source = null;

    /**
     * Set by stop; run and readChunk check it between steps to end early.
     */
    private boolean stopRequested = false;
    /**
     * Set once run has ended; stop waits until it is true.
     */
    private boolean finished = false;

    // внешние свойства
    private Rect displayArea = null;
    // если true - включен режим полного экрана
    private boolean fullScreen = false;
    // обратный вызов на отображение состояния
    private Callback2 progressListener = null;

    // преобразование размера ролика в оптимальный под экран
    private boolean displayLayoutDone;
    /**
     * Cached result of the first windowed layout, reused on later calls and after toggling full
     * screen.
     */
    private int displayX, displayY;
    private int displayWidth, displayHeight;
    /**
     * Realized player for the chunk loaded next, created while currentPlayer is still playing.
     */
    private Player currentPlayer = null;
    private Player nextPlayer = null;

    public VideoPlayer()
    {
    }

    final public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Задает источник и адресата Вызывать до запуска плеера
     */
    public final void setup( InputStream source, Canvas vCanvas, Callback2 progressListener, Rect displayArea )
    {
        this.source = source;
        this.canvas = vCanvas;
        this.progressListener = progressListener;
        this.displayArea = displayArea;
    }

    /**
     * Windowed mode fits the video into displayArea, keeps its aspect ratio and centres it;
     * full-screen mode leaves sizing to the control. Exceptions on the windowed path, such as a
     * zero source width, are only logged.
     */
    private void layoutVideo( VideoControl videoControl )
    {
        //
        // Вычисление нового размера (выполняется один раз)
        //
        if ( !fullScreen ) // Не полноэкранный режим
        {
            try
            {
                if ( videoControl != null )
                {
                    videoControl.setDisplayFullScreen( false );
                    // The canvas also goes full screen, so the video window is placed on the whole
                    // display.
                    canvas.setFullScreenMode( true );
                    int width, height;
                    if ( !displayLayoutDone )
                    {
                        int videoWidth = videoControl.getSourceWidth();
                        int videoHeight = videoControl.getSourceHeight();
                        // обеспечивает соотношение сторон
                        int areaWidth = displayArea.width;
                        int areaHeight = displayArea.height;
                        // Fits to the width when the scaled height fits, and otherwise to the
                        // height. For example, area 176x144 and video 320x240 give 176*240/320 =
                        // 132 ≤ 144, so the size is 176x132.
                        int[] fitted = ( areaWidth * videoHeight / videoWidth <= areaHeight ) ?
                                new int[]
                        {
                            areaWidth, areaWidth * videoHeight / videoWidth
                        }
                        :
                                new int[]
                        {
                            areaHeight * videoWidth / videoHeight, areaHeight
                        };
                        width = fitted[0];
                        height = fitted[1];

                        videoControl.setDisplaySize( width, height );
                        // The control may adjust the requested size, so the centring uses the size
                        // it reports.
                        displayWidth = videoControl.getDisplayWidth();
                        displayHeight = videoControl.getDisplayHeight();

                        // Centres the video in the area. In the 176x132 example with a 176x144
                        // area at 0,0, this gives 0 and 6.
                        displayX = ( displayArea.x ) + ( ( displayArea.width >> 1 ) - ( displayWidth >> 1 ) );
                        displayY = ( displayArea.y ) + ( ( displayArea.height >> 1 ) - ( displayHeight >> 1 ) );
                        displayLayoutDone = true;
                    }
                    videoControl.setDisplayFullScreen( false );
                    videoControl.setDisplaySize( displayWidth, displayHeight );
                    videoControl.setDisplayLocation( displayX, displayY );
                    videoControl.setVisible( true );
                }
            }
            catch ( Exception e )
            {
                Log.debug( e.toString() );
            }
        }
        else
        {
            try
            {
                // This path has no null check; callers pass only non-null controls.
                videoControl.setDisplayFullScreen( true ); // полноэкранный
                videoControl.setVisible( true );
            }
            catch ( MediaException me )
            {
                Log.debug( "e" );
            }
        }
    }

    /**
     * Flips the mode and blanks the screen manager while in full screen. If a player is open, it
     * applies the layout again, then repaints and suppresses the next paint.
     */
    public final void toggleFullScreen()
    {
        // меняем полноэкранный режим
        fullScreen = !fullScreen;
        if ( !fullScreen )
        {
            ScreenManager.getInstance().setBlank( false );
        }
        else
        {
            ScreenManager.getInstance().setBlank( true );
        }

        // применяем положение, если плеер уже готов к этому

        if ( currentPlayer != null && currentPlayer.getState() != Player.CLOSED )
        {
            VideoControl vc = ( VideoControl ) currentPlayer
                    .getControl( "javax.microedition.media.control.VideoControl" );
            if ( vc != null )
            {
                layoutVideo( vc );
            }
        }
        ScreenManager.getInstance().repaintNow();
        ScreenManager.getInstance().suppressNextPaint( true );
    }

    /**
     * Main playback loop, to be run after setup. Each kind of failure posts its own event, and
     * finished is set at the end so that stop can return.
     */
    public final void run()
    {
        try
        {
            int[] chunks = null;
            if ( progressListener != null )
            {
                // Progress texts go to progressListener: Init..., then Buf: n% while loading, then
                // Play n/total.
                progressListener.accept( "Init..." );
            }
            try
            {
                //-------------- Чтение заголовка потока (до маркера Z) --------------
                StringBuffer sb = new StringBuffer();
                char ch;
                int i;
                do
                {
                    // Reads the header byte by byte. 'Z' ends it without being kept; end of stream
                    // appends the char of -1 and ends it.
                    int b = source.read();
                    ch = ( char ) b;
                    if ( ch != 'Z' )
                    {
                        sb.append( ch );
                        if ( b == -1 )
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                while ( true );

                // Drops the last collected character. At end of stream that is the -1 char; after
                // 'Z' it is the character just before the marker, so "120 4500 Z" yields "120
                // 4500" after trimming. An empty header throws here, which leads to errorState.
                sb.deleteCharAt( sb.length() - 1 );
                String header = sb.toString().trim();
                // Размеры секций
                String[] chunkSizes = StringUtil.split( " ", header );
                chunks = new int[chunkSizes.length];
                for ( i = 0; i < chunks.length; i++ )
                {
                    chunks[i] = Integer.parseInt( chunkSizes[i] );
                    // A negative size is rejected as a format error and reported through
                    // errorState with the format message.
                    if ( chunks[i] < 0 )
                    {
                        throw new NumberFormatException( chunkSizes[i] );
                    }
                }
            }
            catch ( Exception e )
            {
                Log.debug( ( new StringBuffer( "Header error: " ) ).append( e ).append( " " ).append( e.getMessage() ).toString() );
                throw e;
            }
            //-------------- Воспроизвести послойно
            for ( int playNo = 0; playNo < chunks.length; playNo++ )
            {
                //-------------- Загрузить секцию.
                // playNo - номер секции
                byte[] nextLayerBuf = readChunk( source, chunks[playNo] );
                // A stop during loading ends the loop before a player is built.
                if ( stopRequested )
                {
                    break;
                }
                // Создаем плеер следующего слоя
                try
                {
                    createPlayer( nextLayerBuf );
                }
                catch ( OutOfMemoryError oome )
                {
                    // When memory runs out while creating the next player, that player is
                    // discarded. If a chunk is playing, run waits for it to end, releases it and
                    // tries once more; a second failure reaches the outOfMemoryState handler. With
                    // nothing playing there is nothing to free, so the error is rethrown.
                    closeNextPlayer();
                    if ( currentPlayer == null )
                    {
                        throw oome;
                    }
                    else
                    {
                        if ( progressListener != null )
                        {
                            progressListener.accept( "Play " + ( playNo + 1 ) + "/" + chunks.length );
                        }
                        stopCurrentPlayer();
                        createPlayer( nextLayerBuf );
                    }
                }
                if ( stopRequested )
                {
                    break;
                }
                if ( progressListener != null )
                {
                    // Reported before the switch. With 3 chunks, the first pass reports Play 0/3
                    // here and Play 1/3 after starting.
                    progressListener.accept( "Play " + ( playNo ) + "/" + chunks.length );
                }
                // Запуск следующей секции производится после завершения
                // воспроизведения текущей
                // отключение прежнего плеера
                stopCurrentPlayer();
                if ( stopRequested )
                {
                    break;
                }
                // переключение плеера
                currentPlayer = nextPlayer;
                nextPlayer = null;
                // Chunks are only realized while waiting, so prefetch happens here, when the
                // player becomes current.
                currentPlayer.prefetch();
                currentPlayer.start();
                // для 3gp задать режим отображения видео
                VideoControl vc = ( VideoControl ) currentPlayer
                        .getControl( "javax.microedition.media.control.VideoControl" );
                if ( vc != null )
                {
                    // 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video onto canvas; each
                    // new player needs its own display setup.
                    vc.initDisplayMode( 1, canvas );
                    // применить размеры
                    layoutVideo( vc );
                }

                if ( progressListener != null )
                {
                    progressListener.accept( "Play " + ( playNo + 1 ) + "/" + chunks.length );
                }
            }
            // After the last chunk, waits for it to finish playing unless a stop came.
            if ( !stopRequested )
            {
                // дождаться завершения воспроизведения
                stopCurrentPlayer();
            }
            // After a stop, both the playing player and the preloaded player are released.
            if ( stopRequested )
            {
                releasePlayer();
                closeNextPlayer();
            }
            EventBus.getInstance().post( doneState );
        }        
        catch ( NumberFormatException e )
        {
            Log.error( e );
            errorMessage = "Ошибка формата данных. " + e;
            EventBus.getInstance().post( errorState );

        }
        catch ( Exception e )
        {
            // Players are released on this path and on the OutOfMemoryError path, but not for
            // format errors or other Errors.
            releasePlayer();
            closeNextPlayer();
            Log.error( e );
            errorMessage = e + " " + e.getMessage();
            EventBus.getInstance().post( errorState );

        }
        catch ( OutOfMemoryError oome )
        {
            // гарантированно освобождаем используемые ресурсы
            releasePlayer();
            closeNextPlayer();
            Log.debug( "OutOfMemoryError" );
            errorMessage = oome + " " + oome.getMessage();
            EventBus.getInstance().post( outOfMemoryState );
        }
        catch ( Error e )
        {
            Log.debug( e );
            errorMessage = e + " " + e.getMessage();
            EventBus.getInstance().post( errorState );
        }
        // Wakes stop, which is waiting for finished.
        synchronized ( this )
        {
            finished = true;
            notify();
        }
    }

    /**
     * Blocks the caller until run sets finished, with no time limit; an interrupt ends the wait
     * early. The first notify wakes run if it is waiting for the current chunk to end.
     */
    public final void stop()
    {
        // Остановка плеера с дожиданием завершения потока
        synchronized ( this )
        {
            // установить флаг останова
            stopRequested = true;
            notify();
        }
        synchronized ( this )
        {
            try
            {
                // Дождаться завершения потока
                while ( !finished )
                {
                    this.wait();
                }
            }
            catch ( InterruptedException ie )
            {
            }
        }
    }

    /** Pauses the chunk playing, or goes on with it. */
    public final void togglePause()
    {
        // Read once, so the state checks and the call use the same player. Only a started player
        // is paused and only a prefetched one is resumed; other states are ignored.
        Player player = currentPlayer;
        if ( player == null )
        {
            return;
        }
        try
        {
            if ( player.getState() == Player.STARTED )
            {
                player.stop();
            }
            else if ( player.getState() == Player.PREFETCHED )
            {
                player.start();
            }
        }
        catch ( MediaException e )
        {
            Log.debug( "togglePause() " + e );
        }
    }

    /**
     * Wakes run's wait in stopCurrentPlayer, so run stops this chunk and moves on. It has effect
     * only while run is waiting and the current player is started.
     */
    public final void skipChunk()
    {
        // Начать следующий слой
        if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED )
        {
            try
            {
                synchronized ( this )
                {
                    notify();
                }
            }
            catch ( Exception e )
            {
                Log.debug( "skipCurrentChunk() " + e );
            }
        }
    }

    public final void playerUpdate( Player player, String event, Object eventData )
    {
        // Only the end of the current chunk wakes run; ends reported by other players are ignored.
        if ( event == PlayerListener.END_OF_MEDIA )
        {
            if ( player == currentPlayer )
            {
                // сигнал для stopCurrentPlayer()
                synchronized ( this )
                {
                    notify();
                }
                return;
            }
        }
    }

    /**
     * Only realizes the player; prefetch and start wait until it becomes current.
     */
    private void createPlayer( byte[] buf ) throws IOException, MediaException
    {
        nextPlayer = Manager.createPlayer( new ByteArrayInputStream( buf ), "video/3gpp" );
        nextPlayer.addPlayerListener( this );
        nextPlayer.realize();
    }

    /**
     * Steps the current player down from started, through deallocate, to closed; the field keeps
     * the closed player.
     */
    private void releasePlayer()
    {
        // Освобождение ресурсов
        if ( currentPlayer != null )
        {
            if ( currentPlayer.getState() == Player.STARTED )
            {
                try
                {
                    currentPlayer.stop();
                }
                catch ( MediaException sme )
                {
                }
            }
            if ( currentPlayer.getState() == Player.PREFETCHED )
            {
                currentPlayer.deallocate();
            }
            if ( currentPlayer.getState() != Player.CLOSED )
            {
                currentPlayer.close();
            }
        }
    }

    /**
     * Closes the preloaded player and requests garbage collection to reclaim its buffer; the field
     * keeps the closed player.
     */
    private void closeNextPlayer()
    {
        if ( nextPlayer != null )
        {
            if ( nextPlayer.getState() != Player.CLOSED )
            {
                nextPlayer.close();
            }
            // принудительная сборка мусора
            System.gc();
        }
    }

    /**
     * Blocks until the current chunk ends unless a stop was requested, then stops the player if it
     * is still playing and releases it. The state is checked again under the lock, so a chunk that
     * has already ended is not waited for.
     */
    private void stopCurrentPlayer()
    {
        // Останов текущего слоя
        if ( currentPlayer != null )
        {
            if ( currentPlayer.getState() == Player.STARTED )
            {
                synchronized ( this )
                {
                    if ( !stopRequested && currentPlayer.getState() == Player.STARTED )
                    {
                        try
                        {
                            // если не остановлен, ждать окончания воспроизведения
                            this.wait();
                        }
                        catch ( InterruptedException ie )
                        {
                        }
                    }
                }
            }

            // если плеер все еще играет, остановить его
            if ( currentPlayer.getState() == Player.STARTED )
            {
                try
                {
                    currentPlayer.stop();
                }
                catch ( Exception e )
                {
                }
            }
        }
        releasePlayer();
    }

    private byte[] readChunk( InputStream is, int streamLimit ) throws IOException
    {
        // The initial capacity is the chunk size, capped at 10240 and floored at 0.
        ByteArrayOutputStream stream = new ByteArrayOutputStream( Math.max( 0, Math.min( streamLimit, 10240 ) ) );
        byte[] readBuffer;
        try
        {
            // If memory runs out, run waits for the current chunk to end and releases it, then
            // retries the allocation.
            readBuffer = new byte[10240];
        }
        catch ( OutOfMemoryError oome )
        {
            // освободить ресурсы плеера и повторить
            stopCurrentPlayer();
            readBuffer = new byte[10240];
        }
        int bufferLimit = 10240;
        int readTotal = 0;
        int readLen = 0;

        // Reads at most the bytes still owed to this chunk. It stops at end of stream, when the
        // chunk is complete, or on stop, so a short stream or a stop returns fewer bytes.
        while ( ( readLen = is.read( readBuffer, 0, Math.min( bufferLimit, streamLimit - readTotal ) ) ) != -1
                && readTotal < streamLimit && !stopRequested )
        {
            readTotal += readLen;
            // Feedback
            if ( progressListener != null )
            {
                // Percent of the chunk buffered; for example, 10240 of 51200 bytes gives 20.
                int pos = readTotal * 100 / streamLimit;
                progressListener.accept( "Buf: " + pos + "%" );
            }
            try
            {
                stream.write( readBuffer, 0, readLen );
            }
            catch ( OutOfMemoryError oome )
            {
                stopCurrentPlayer();
                stream.write( readBuffer, 0, readLen );
            }
        }

        // Adds the bytes read to a running total stored under rms_traf.
        PropertyStore.setInt( "rms_traf", PropertyStore.getInt( "rms_traf", 0 ) + readTotal );
        stream.close();
        return stream.toByteArray();
    }

    // Проверка поддержки 3gp по протоколу http
    public static boolean isVideoSupported()
    {
        // Returns true only if either 3GP content type lists the http protocol. This first check
        // returns false early when neither type lists any protocol.
        if ( Manager.getSupportedProtocols( "video/3gp" ).length == 0 &&
                Manager.getSupportedProtocols( "video/3gpp" ).length == 0 )
        {
            return false;
        }
        boolean httpSupported = false;
        String[] s = Manager.getSupportedProtocols( "video/3gp" );
        for ( int i = 0; i < s.length; i++ )
        {
            if ( s[i].compareTo( "http" ) == 0 )
            {
                httpSupported = true;
            }
        }
        s = Manager.getSupportedProtocols( "video/3gpp" );
        for ( int i = 0; i < s.length; i++ )
        {
            if ( s[i].compareTo( "http" ) == 0 )
            {
                httpSupported = true;
            }
        }
        return httpSupported;
    }
}
