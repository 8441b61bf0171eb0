/*
 * Builds request paths for an online score server, fetches one over HTTP on a worker thread and
 * passes the outcome to the GameCanvas callback. launch or relaunch resets response and the flags,
 * then starts a new Thread on this object. run calls fetch and, in its finally block, reports
 * either the body through handleServerReply or a failure through onRequestFailed. The url,
 * response, done and abort fields are shared between the starting thread and the worker.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask extends Thread {

	private Thread t;
	
	private String url;
	private String response;
	
	private boolean abort;
	private boolean done;
	
	private GameCanvas callback;
	
	
	public HttpTask(GameCanvas callback) {
		this.callback = callback;
	}
	
	/**
	 * The score fields are encoded with the build key and prefixed with the build name, and the
	 * whole string is then encoded again with the game key. Each pass doubles the length: a
	 * 10-character hs and a 3-character build name give a 28-character data and a 56-character d.
	 */
	public final String buildAddUrl(int time, String name, String secret, String playerInfo) {
		String hs = "p=" + time + "&n=" + name + "&pn=" + secret + "&t=" + playerInfo;
		System.out.println("build name: " + callback.buildName);
		System.out.println("hs link: " + hs);
		String data = "b=" + callback.buildName + "&d=" + encode(hs, callback.buildKey); 
		String link = "add.php?g=1&d=" + encode(data, callback.gameKey);
		return link;
	}
	
	public static String buildGetUrl(int limit) {
		String link = "get.php?game_id=1&limit=" + limit;
		return link;
	}
	
	/**
	 * Each data character is XORed with the key character at (key[i % k] + i % k + i) % k, where k
	 * is the key length. The low byte of the result becomes two characters: its low nibble looked
	 * up in the first table and its high nibble in the second. Output is exactly twice the input
	 * length, and an empty key with non-empty data throws ArithmeticException.
	 */
	private static String encode(String data, String key){
		String result = "";
		System.out.println("Koduje string = "+data);
		System.out.println("Dlugosc tekstu = "+data.length());
		System.out.println("Dlugosc key'a = "+key.length());
		int l1 = 0;
		int l2 = 0; 
		int mixed = 0; 
		for(int i = 0; i < data.length(); i++){
			l1 = i % key.length(); 
			l2 = key.charAt(l1); 

			l1 = key.charAt(( (l2 + l1 + i) % key.length() ));
			l2 = data.charAt(i);

			mixed = l1 ^ l2;

			l1 = mixed & 0xF;
			l2 = (mixed >>  0x04) & 0xF;  

			result +=  "12aCfE4LmNo75Aw3".charAt(l1) ;
			result +=  "qWFa*_1247iIkDcE".charAt(l2) ;
		}
		System.out.println("Zakodowany string = "+result);
		return result;
	}
	
	public final void launch(String page) {
		t = new Thread(this);
		url = "http://scores.example/online/" + page;
		System.out.println("http start connection: " + url);
		response = "";
		abort = false;
		done = true;
		t.start();
	}
	
	public final void relaunch() {
		t = new Thread(this);
		System.out.println("http start connection: " + url);
		response = "";
		abort = false;
		done = true;
		t.start();
	}
	
	private void cleanup() {
		System.out.println("http destroy connection - thread");
		Thread.yield();
		t = null;
	}
	
	public final void run() {
		try {
			fetch();
		}
		catch (Exception e) {
			done = false;
			response = e.toString().toUpperCase();
		}
		finally {
			// Callbacks run only while abort is false; done stays true from launch unless fetch
			// threw.
			if (!abort) {
				if (done) {
					onResult();
				} else {
					onError();
				}
			}
			cleanup();
		}
	}
	
	private void fetch() throws Exception {
		response = "";
		System.out.println("http page: " + url);
		HttpConnection c = (HttpConnection) Connector.open(url);
		InputStream s = c.openInputStream();
		int len;
		// A positive length fills a buffer of that size and keeps only the bytes actually received
		// if the stream ends early. A length of zero or -1 instead reads single bytes, each
		// widened to one char, until end of stream.
		if ((len = (int) c.getLength()) > 0) {
			byte[] xml = new byte[len];
			// read() may return fewer bytes than requested
			int off = 0, n;
			while (off < len && (n = s.read(xml, off, len - off)) > 0) {
				off += n;
			}
			response = new String(xml, 0, off);
		} else {
			int ch;
			while((ch = s.read()) != -1) {
				response += (char) ch;
			}
		}
		s.close();
		c.close();
	}
	
	private void onResult() {
		System.out.println("http result: " + response);
		callback.handleServerReply(response);
	}
	
	private void onError() {
		System.out.println("http error");
		callback.onRequestFailed();
	}
}
