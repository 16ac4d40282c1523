/*
 * Runs a bundled web video converter inside a WebView, serving its page, scripts, styles and
 * engine from app assets under one https origin and passing other https links to an outside app.
 * File picks go through the system document picker, and the result is handed back to the page's
 * file chooser callback. Export happens in steps: the page calls save, the activity opens a
 * create-document picker, onActivityResult opens the chosen output and calls back into the page,
 * and the page then streams Base64 chunks through append and ends with finish or abort. The saving
 * flag lets only one export run at a time.
 */
package in.rennedor.videoconverter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public final class MainActivity extends Activity {
	/**
	 * Only URLs on this host are answered from assets, and START is one of just two URLs the
	 * WebView may load in place.
	 */
	private static final String ORIGIN = "https://appassets.androidplatform.net";
	private static final String START = ORIGIN + "/VideoConverter";
	private static final int OPEN = 1;
	private static final int SAVE = 2;

	/**
	 * Exposed to page scripts as VamaVideo, whose calls can arrive off the UI thread, so its
	 * stream is guarded by synchronized methods.
	 */
	private final ExportBridge bridge = new ExportBridge();
	private WebView web;
	/**
	 * Holds the page's pending file chooser callback until the picker returns; stale callbacks are
	 * answered with null instead of being dropped.
	 */
	private ValueCallback<Uri[]> selection;
	/**
	 * True from launching the save picker until the export is cancelled, finished or aborted;
	 * while set, further save requests are ignored.
	 */
	private boolean saving;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		web = new WebView(this);
		setContentView(web);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		web.addJavascriptInterface(bridge, "VamaVideo");
		web.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				return bundledAsset(request.getUrl());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return navigate(request.getUrl());
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message message) {
				// Returning false refuses every request to open a new window.
				return false;
			}

			@Override
			public boolean onShowFileChooser(WebView ignored, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// An earlier unanswered chooser is completed with null before it is replaced.
				if (selection != null) selection.onReceiveValue(null);
				selection = callback;
				launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), OPEN);
				return true;
			}
		});
		web.loadUrl(START);
	}

	private WebResourceResponse bundledAsset(Uri url) {
		// Returning null for other hosts lets the WebView handle the request itself.
		if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost())) return null;
		String path = url.getPath() == null ? "" : url.getPath(), name, type;
		// Known paths map to asset names; for example /video-converter/ffmpeg-core.wasm reads
		// ffmpeg-core.wasm.gz and inflates it with a 64 KiB buffer. Any other path on this host
		// gets a 404 and never reaches the network.
		switch (path) {
			case "/VideoConverter":
				name = "index.html";
				type = "text/html";
				break;
			case "/video-converter/style.css":
				name = "style.css";
				type = "text/css";
				break;
			case "/video-converter/app.js":
				name = "app.js";
				type = "text/javascript";
				break;
			case "/video-converter/worker.js":
				name = "worker.js";
				type = "text/javascript";
				break;
			case "/video-converter/ffmpeg-core.js":
				name = "ffmpeg-core.js";
				type = "text/javascript";
				break;
			case "/video-converter/ffmpeg-core.wasm":
				name = "ffmpeg-core.wasm.gz";
				type = "application/wasm";
				break;
			case "/video-converter/engine.txt":
				name = "engine.txt";
				type = "text/plain";
				break;
			case "/vama-icons/icon-192.png":
				name = "vama.png";
				type = "image/png";
				break;
			default:
				return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
		}
		try {
			InputStream input = getAssets().open(name);
			// The wasm binary is stored gzip-compressed in the assets
			if ("application/wasm".equals(type))
				input = new GZIPInputStream(input, 65_536);
			// Only text types get a UTF-8 charset; wasm and png are sent as binary with none.
			return new WebResourceResponse(type, type.startsWith("text/") ? "UTF-8" : null, input);
		} catch (IOException e) {
			// A missing asset or a bad gzip header both end up here as a 500.
			return new WebResourceResponse("text/plain", "UTF-8", 500, "Asset Unavailable", null, null);
		}
	}

	/**
	 * Returning false lets the WebView load the start page or engine.txt; every other URL is
	 * blocked in place, and https ones are opened with ACTION_VIEW instead.
	 */
	private boolean navigate(Uri url) {
		if (START.equals(url.toString()) || (ORIGIN + "/video-converter/engine.txt").equals(url.toString()))
			return false;
		if ("https".equals(url.getScheme())) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, url));
			} catch (Exception e) {
				message("No browser is available.");
			}
		}
		return true;
	}

	private void launch(Intent intent, int code) {
		try {
			startActivityForResult(intent, code);
		} catch (Exception e) {
			// If the picker cannot start, the page's chooser is answered with null so it is not
			// left waiting, and saving is cleared so later exports still work.
			if (code == OPEN && selection != null) {
				selection.onReceiveValue(null);
				selection = null;
			}
			saving = false;
			message("Android could not open the file picker.");
		}
	}

	@Override
	protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		// A cancelled or empty result becomes null.
		Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
		if (code == OPEN && selection != null) {
			// Only content URIs reach the page; any other scheme counts as no selection.
			selection.onReceiveValue(uri != null && "content".equals(uri.getScheme()) ? new Uri[]{uri} : null);
			selection = null;
		} else if (code == SAVE) {
			if (uri == null) {
				saving = false;
				return;
			}
			try {
				// Opens the output in truncate mode, then asks the page to push its data; if the
				// open fails, abort clears saving and reports the failure.
				bridge.begin(uri);
				web.evaluateJavascript("window.writeVamaVideoOutput()", null);
			} catch (IOException | SecurityException e) {
				bridge.abort();
			}
		}
	}

	private void message(String text) {
		// Posted to the UI thread because bridge methods may call this from another thread.
		runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
	}

	@Override
	protected void onDestroy() {
		// Answers any pending chooser and closes an unfinished export before the WebView goes
		// away.
		if (selection != null) selection.onReceiveValue(null);
		bridge.close();
		web.destroy();
		super.onDestroy();
	}

	private final class ExportBridge {
		private OutputStream stream;

		@JavascriptInterface
		public void save(String name, String type) {
			// Only MP3 and MP4 types are accepted; anything else is ignored without a message.
			if (!"audio/mpeg".equals(type) && !"video/mp4".equals(type)) return;
			runOnUiThread(() -> {
				// Checked on the UI thread, so no export may be running and the WebView must still
				// be on the start page.
				if (saving || !START.equals(web.getUrl())) return;
				saving = true;
				launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
						.setType(type).putExtra(Intent.EXTRA_TITLE, name), SAVE);
			});
		}

		synchronized void begin(Uri uri) throws IOException {
			stream = getContentResolver().openOutputStream(uri, "wt");
			if (stream == null) throw new IOException("Cannot open export");
		}

		@JavascriptInterface
		public synchronized boolean append(String encoded) {
			// Refuses chunks when no export is open or the text exceeds 65,536 characters, which
			// decodes to at most 49,152 bytes; malformed Base64 also returns false.
			if (stream == null || encoded.length() > 65_536) return false;
			try {
				stream.write(Base64.decode(encoded, Base64.DEFAULT));
				return true;
			} catch (IOException | IllegalArgumentException e) {
				return false;
			}
		}

		@JavascriptInterface
		public synchronized void finish() {
			// close reports true only when an open stream closed cleanly, so finish without begin
			// reports failure.
			boolean saved = close();
			runOnUiThread(() -> saving = false);
			message(saved ? "File saved." : "The file could not be saved.");
		}

		@JavascriptInterface
		public synchronized void abort() {
			close();
			runOnUiThread(() -> saving = false);
			message("The file could not be saved.");
		}

		/**
		 * The stream is nulled in finally, so any later append returns false even if close threw.
		 */
		synchronized boolean close() {
			if (stream == null) return false;
			try {
				stream.close();
				return true;
			} catch (IOException e) {
				return false;
			} finally {
				stream = null;
			}
		}
	}
}
