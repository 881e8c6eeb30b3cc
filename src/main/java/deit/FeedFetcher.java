/*
 * Downloads the news feed over HTTP as raw bytes, building the address from stored preferences
 * plus a device query string. Between calls it keeps the last Last-Modified value so that later
 * requests can pass it along. It records the total traffic and a gzip preference in PropertyStore.
 */
package deit;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Downloads the news feed from the server.
 *
 */

public final class FeedFetcher {
	//--------------------------------------------------------------------------
	// Singleton pattern.
	//--------------------------------------------------------------------------	
	private static FeedFetcher 			instance	= null;
	/**
	 * Shared by every fetch; reset() clears it so the next request passes null instead.
	 */
	public static String lastModified = null;

	
	
	public static FeedFetcher getInstance() {
		if(instance == null) {
			instance	= new FeedFetcher();
    	}
		
		return instance;
	}
	
	
	public static void reset() {
		lastModified = null;
	}

	public static String buildFeedUrl() {

		// The mask defaults to "1111", and the prop_nld flag picks the "feed" name over "sfeed";
		// both go into the file name.
		String mask = PropertyStore.getString("prop_feedmask", "1111");
		final boolean withDescriptions = PropertyStore.getBoolean("prop_nld", false);
		String feedName = withDescriptions ? "feed" : "sfeed";
		return "http://newsfeed.example/feed/"+feedName+"_"+mask+".txt";
	}

	
	//--------------------------------------------------------------------------
	public static byte[] fetchFeed() {
		StringBuffer url = new StringBuffer(buildFeedUrl());
		url.append("?").append(DeviceInfo.buildQuery(Main.getInstance()));

		// Retried without gzip when the compressed response cannot be decoded.
		while( true ) {
			try {
				final HttpFetcher fetcher	= new HttpFetcher();
				byte[] ret =  fetcher.fetch(url.toString(), HttpRequest.abortState, PropertyStore.getBoolean("rms_gzip", true), lastModified);

				lastModified = fetcher.getLastModified();
				// Adds this response's length to the running rms_traf total; the sum is cast to
				// int before it is stored.
				PropertyStore.setInt("rms_traf", (int) (PropertyStore.getInt("rms_traf", 0)+fetcher.length) );
				return ret;
			} catch (FeedException re) {
				throw re;
			} 
			catch( final HttpException ex ) {
				// A 304 response means nothing changed since lastModified, so null is returned
				// instead of data.
				if (ex.code==HttpConnection.HTTP_NOT_MODIFIED) return null;
				throw new NetworkException( 0, "Ресурс не найден на сервере." );
			}
			catch( final IOException ioex ) {
				throw new NetworkException( 0, "Не удаётся установить соединение с сервером. Убедитесь в правильность настройки точки доступа (GPRS, WiFi и т.д.), либо попробуйте выполнить операцию немного позже." );
			}
			catch( final SecurityException ex ) {
					throw new NetworkException( 0, "Ошибка системы безопастности, вы не позволили доступ к сети." );
			}
			catch (DecodeException dec) {
				// Turns the stored gzip preference off, and the loop repeats the request, which
				// then reads rms_gzip as false.
				PropertyStore.setBoolean("rms_gzip",false);
			}
			catch( final TimeoutException ex ) {
				throw new NetworkException( 0, "Не удаётся установить соединение с сервером. Убедитесь в правильность настройки точки доступа (GPRS, WiFi и т.д.), либо попробуйте выполнить операцию немного позже." );
			}
			catch( final Exception e ) {
				throw new NetworkException( 0, "Неизвестная ошибка работы с сетью:\n(Инфо для отладки: Exception " + e.getMessage() + ")" );
			}
		}
	}
}
