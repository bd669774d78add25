/*
 * Performs one HTTP request per instance and reports its progress to an Android Handler as DID_*
 * messages. The public helpers store method, URL, body and headers and push the instance to
 * ConnectionManager; run() then sends DID_START and issues the request. It ends with DID_SUCCEED
 * carrying the body text or a decoded Bitmap, DID_BITMAPEXISTS carrying a bitmap read from a cache
 * folder, or DID_ERROR. After that it calls ConnectionManager.didComplete.
 */
package de.belvatro.image.HttpConnection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.belvatro.image.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * easy way to access REST
 *
 */
public class HttpConnection implements Runnable{
	private static final String TAG = "HttpConnection";
	/**
	 * GET, POST, PUT and DELETE are numbered below BITMAP because run() uses method < BITMAP to
	 * decide that a text body must be read.
	 */
	private static final int POST=1, PUT=2, DELETE=3, BITMAP=4,GET=0;
    /**
     * Sent as Message.what to the handler; DID_ERROR carries the caught exception in obj when
     * there is one.
     */
    public static final int DID_START=0, DID_ERROR=1, DID_SUCCEED=2, DID_BITMAPEXISTS=3;
    private int method;
    private String url;
    private String data;
    private HttpClient httpClient;
    private Handler handler;

    /**
     * Each map must hold the keys "header" and "value"; a map missing either throws
     * NullPointerException in run(), which is reported as DID_ERROR.
     */
    private ArrayList<HashMap<String, String>> headers;
    
    /**
     * Set only by checkBeforeDownloadBitmap; with cachedFilename and cache_dir it makes a BITMAP
     * request look in the cache folder before downloading.
     */
    private boolean fileIsCached = false;
    private String cachedFilename = null;
    private File cache_dir = null;
    
    /**
     * Handler init gives you access for callback routines
     * @param _handler
     */
    public HttpConnection(Handler _handler){
    	handler = _handler;
    }
    public HttpConnection(){
    	// new Handler() binds to the calling thread's Looper, so this constructor needs a thread
    	// that has one, such as the UI thread.
    	this(new Handler());
    }
    /**
     * Method to create sent requests with headers
     * @param _method
     * @param _url
     * @param _data
     * @param header
     */
    public void create(final int _method, final String _url, final String _data, final ArrayList<HashMap<String, String>> header) {
        // All request fields are assigned before push, so they are complete when run() reads them.
        method = _method;
        headers = header;
        url = _url;
        data = _data;
        
        ConnectionManager.getInstance().push(this);
    }
    
    public void get(final String _url, final ArrayList<HashMap<String, String>> header){
        create(GET, _url, null, header);
    }
    
    public void post(final String _url, final String _data, final ArrayList<HashMap<String, String>> header)
    {
        create(POST, _url, _data, header);
    }

    /**
     * PUT and DELETE send no custom headers.
     */
    public void put(final String _url, final String _data)
    {
        create(PUT, _url, _data, null);
    }

    public void delete(final String _url)
    {
        create(DELETE, _url, null, null);
    }

    public void bitmap(final String _url)
    {
    	create(BITMAP, _url, null, null);
    }
    
    /**
     * Use this method to first check if exists in given cache_dir, otherwise download the file
     * @param _url
     * @param filename
     * @param cache_dir
     */
    public void checkBeforeDownloadBitmap(final String _url, final String filename, final File cache_dir){
    	// These fields stay on the instance, and fileIsCached is cleared only on a cache miss.
    	cachedFilename = filename;
    	fileIsCached = true;
    	this.cache_dir = cache_dir;
    	//create
    	create(BITMAP, _url, null, null);
    }
    
    @Override
    public void run() {
    	// DID_START goes out before any network work, so receivers see it even when the request
    	// later fails.
    	handler.sendMessage(Message.obtain(handler, DID_START));

        httpClient = new DefaultHttpClient();
        // Only the socket read timeout is set, to 5000 ms; the connect timeout keeps the client
        // default.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000); // 5 second timeout
        HttpResponse response = null;

        try{
            switch (method) {
            	case GET:
            		HttpGet httpGetReq = new HttpGet(url);
            		
            		if(headers != null){
            			for(int i=0; i<headers.size(); i++){
            				HashMap<String, String> header = headers.get(i);
            				httpGetReq.addHeader(header.get("header").toString(), header.get("value").toString());
            			}
            		}
            		response = httpClient.execute(httpGetReq);
            		break;
            		
	            case POST:
	                HttpPost httpPostReq = new HttpPost(url);
	                // A null data makes StringEntity throw, and that is reported as DID_ERROR.
	                httpPostReq.setEntity(new StringEntity(data));
	                
	                if(headers != null){
	                	for(int i=0; i<headers.size(); i++){
	                		HashMap<String, String> header = headers.get(i);
	                		httpPostReq.addHeader(header.get("header").toString(), header.get("value").toString());
	                	}
	                }
	                response = httpClient.execute(httpPostReq);
	                break;
	                
	            case PUT:
	                HttpPut httpPut = new HttpPut(url);
	                httpPut.setEntity(new StringEntity(data));
	                response = httpClient.execute(httpPut);
	                break;
	                
	            case DELETE:
	                HttpDelete httpDelete = new HttpDelete(url);
	                response = httpClient.execute(httpDelete);
	                break;

	            case BITMAP:
	            	// processBitmapEntity sends its own DID_SUCCEED, which is why the text step
	            	// after the switch is limited to methods below BITMAP.
	            	if(!fileIsCached){
	            		response = httpClient.execute(new HttpGet(url));
	                
	            		processBitmapEntity(response.getEntity());
	            	}else{
	            		//this is only the case if checkBeforeDownloadBitmap is used, otherwise fileIsCached is false
	            		try {
							Uri uri = Uri.parse(url);
							
							Log.v(TAG, "URL: "+uri.toString());
							Log.v(TAG, "URL: "+uri.getLastPathSegment());
						
							final String localFile = cachedFilename;
							// A null cache_dir or filename throws NullPointerException, which is
							// logged below and sent to the handler as DID_ERROR.
							String absolutePathFile = cache_dir.getPath() + File.separator + localFile;
							
							// Keeps only entries whose name equals cachedFilename exactly, since
							// compareTo returns 0 only for equal strings.
							String[] files = cache_dir.list(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									return (name.compareTo(localFile) == 0);
								}
							});
							
							//exists file?
							if(files != null && files.length == 1) {
								// A single match means the cached file exists. It is decoded
								// through ImageLoader with 300 and 300 as target size and sent as
								// DID_BITMAPEXISTS; a decode failure sends DID_ERROR with no
								// exception attached.
								Log.d(TAG, "file found name=" + files[0]+", path="+absolutePathFile);
								try {
									Bitmap bm = ImageLoader.decodeSampledBitmapFromFile(absolutePathFile, 300, 300);
					                handler.sendMessage(Message.obtain(handler, DID_BITMAPEXISTS, bm));
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendMessage(Message.obtain(handler, DID_ERROR));
								}
							}else{
								// On a miss the flag is cleared and the image is downloaded
								// exactly as in the uncached path.
								fileIsCached = false;
								
								//same as above
								response = httpClient.execute(new HttpGet(url));
				                processBitmapEntity(response.getEntity());
							}
						} catch (NullPointerException e) {
							Log.e(TAG, "NullPointerException: " + e.getMessage());
							handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
						}
	            	}
	                break;
	                
	            default:
	            	break;
            }
            
            // Reached for GET, POST, PUT and DELETE; the response body becomes a DID_SUCCEED
            // string.
            if(method < BITMAP){
	            final HttpEntity entity = response.getEntity();
	            processEntity(entity);
            }
        } catch (Exception e) {
            // Covers header lookups, body creation and network failures alike, with the exception
            // placed in obj.
            handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
        }
        
        // Runs after success and after any caught exception, so ConnectionManager is told the
        // request ended in both cases.
        ConnectionManager.getInstance().didComplete(this);
    }

    private void processEntity(final HttpEntity entity) throws IllegalStateException, IOException {
        // Reads with the platform default charset; readLine drops line breaks, so a body "a\nb"
        // arrives as "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
        String line;
        String result = "";
        
        while ((line = br.readLine()) != null) {
            result += line;
        }

        final Message message = Message.obtain(handler, DID_SUCCEED, result);
        handler.sendMessage(message);
    }
    
    private void processBitmapEntity(final HttpEntity entity) throws IOException {
        // Buffering the entity gives BitmapFactory the complete body; content that is not an image
        // decodes to null and is still sent as DID_SUCCEED.
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());

        handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
    }
}
