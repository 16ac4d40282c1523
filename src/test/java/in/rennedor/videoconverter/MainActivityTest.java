/*
 * Robolectric tests drive MainActivity through its WebView, reaching the WebViewClient, the
 * WebChromeClient and the "VamaVideo" JavaScript bridge through the shadow of the activity's first
 * content child. Each test gets a fresh activity, already set up, from the field initializers.
 * Picker results are fed back by taking the next intent started for a result, so a test must
 * trigger a pick before calling answer. Toasts and evaluated JavaScript are read back from
 * shadows.
 */
package in.rennedor.videoconverter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String HOST = "https://appassets.androidplatform.net/";
	/**
	 * Save tests register an output stream for this document, so anything the activity writes to
	 * it can be checked.
	 */
	private static final Uri TARGET = Uri.parse("content://documents/clip");

	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final ShadowActivity activity = shadowOf(controller.get());
	/**
	 * Relies on the WebView being the first child of the content view.
	 */
	private final WebView view = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	private final ShadowWebView web = shadowOf(view);
	/**
	 * Collects each value passed to the file chooser callback; a null entry means the page was
	 * answered with nothing.
	 */
	private final List<Uri[]> picks = new ArrayList<>();

	// The Activity reads only the URL of a request.
	private WebResourceRequest request(String url) {
		// The handler returns the parsed Uri for every method called on the proxy.
		return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}

	private WebResourceResponse get(String url) {
		return web.getWebViewClient().shouldInterceptRequest(view, request(url));
	}

	private boolean navigate(String url) {
		return web.getWebViewClient().shouldOverrideUrlLoading(view, request(url));
	}

	private void choose() {
		// True means the activity has taken ownership of the callback and will answer it later.
		assertTrue(web.getWebChromeClient().onShowFileChooser(view, picks::add, null));
	}

	private Intent answer(int result, Uri uri) {
		// Taking the intent removes it from the queue, so each started picker can be answered only
		// once.
		Intent request = activity.getNextStartedActivityForResult().intent;
		// The data Uri is attached even for a cancelled result.
		activity.receiveResult(request, result, new Intent().setData(uri));
		return request;
	}

	// Calls the bridge as the page does, through a method that WebView exposes.
	private Object call(String name, String... args) throws Exception {
		Object bridge = web.getJavascriptInterface("VamaVideo");
		// Invokes the first public annotated method with this name, passing the strings as its
		// arguments.
		for (Method method : bridge.getClass().getMethods())
			if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
				// Lets the call succeed even when the bridge's own class is not public.
				method.setAccessible(true);
				return method.invoke(bridge, (Object[]) args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void servesTheConverterFromItsAssets() throws Exception {
		assertEquals(HOST + "VideoConverter", web.getLastLoadedUrl());
		assertEquals("text/html", get(HOST + "VideoConverter").getMimeType());
		for (String name : new String[]{"style.css", "app.js", "worker.js", "ffmpeg-core.js", "engine.txt"})
			assertNotNull(get(HOST + "video-converter/" + name).getData());
		assertNotNull(get(HOST + "vama-icons/icon-192.png").getData());
		// The wasm is stored gzipped and must reach WebView as WebAssembly.
		assertEquals("\0asm", new String(get(HOST + "video-converter/ffmpeg-core.wasm").getData().readNBytes(4)));
	}

	@Test
	public void assetHostAnswersOnlyItsOwnPaths() {
		// The gzipped file is not served under its stored name, and other hosts get null so
		// WebView loads them itself.
		assertEquals(404, get(HOST + "video-converter/ffmpeg-core.wasm.gz").getStatusCode());
		assertNull(get("https://ffmpeg.org/VideoConverter"));
	}

	@Test
	public void choosingAVideoHandsTheContentPickToThePage() {
		choose();
		Uri video = Uri.parse("content://media/video/7");
		Intent picker = answer(Activity.RESULT_OK, video);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		assertEquals("*/*", picker.getType());
		assertArrayEquals(new Uri[]{video}, picks.get(0));
	}

	@Test
	public void everyOtherPickAnswersThePageWithNothing() {
		// Five choosers end with null: a file Uri, a cancel, no picker at all, the second of two
		// overlapping choosers, and the pending one when the activity is destroyed.
		choose();
		answer(Activity.RESULT_OK, Uri.parse("file:///sdcard/clip.mp4"));
		choose();
		answer(Activity.RESULT_CANCELED, null);
		// No picker, a second chooser over a pending one, and leaving the app.
		shadowOf(controller.get().getApplication()).checkActivities(true);
		choose();
		assertEquals("Android could not open the file picker.", ShadowToast.getTextOfLatestToast());
		shadowOf(controller.get().getApplication()).checkActivities(false);
		choose();
		choose();
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList(null, null, null, null, null), picks);
	}

	@Test
	public void savingWritesExactlyTheOutput() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		shadowOf(controller.get().getContentResolver()).registerOutputStream(TARGET, file);
		call("save", "clip.mp3", "audio/mpeg");
		Intent picker = answer(Activity.RESULT_OK, TARGET);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		assertEquals("audio/mpeg", picker.getType());
		assertEquals("clip.mp3", picker.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("window.writeVamaVideoOutput()", web.getLastEvaluatedJavascript());
		// "AQID" decodes to bytes 1, 2, 3 and "/w==" to 0xFF, which Java prints as -1.
		assertEquals(true, call("append", "AQID"));
		assertEquals(true, call("append", "/w=="));
		call("finish");
		assertArrayEquals(new byte[]{1, 2, 3, -1}, file.toByteArray());
		assertEquals("File saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveTakesOneKnownTypeAtATimeFromTheStartPage() throws Exception {
		// audio/wav is not an accepted type, so no picker is started.
		call("save", "clip.wav", "audio/wav");
		assertNull(activity.getNextStartedActivityForResult());
		call("save", "clip.mp4", "video/mp4");
		// The second save while a pick is pending starts nothing, which the null after the single
		// answer shows.
		call("save", "clip.mp4", "video/mp4");
		answer(Activity.RESULT_CANCELED, null);
		assertNull(activity.getNextStartedActivityForResult());
		// A cancelled pick lets the page ask again, but not from another page.
		call("save", "clip.mp4", "video/mp4");
		answer(Activity.RESULT_CANCELED, null);
		// Once another asset page is loaded, save is ignored.
		view.loadUrl(HOST + "video-converter/engine.txt");
		call("save", "clip.mp4", "video/mp4");
		assertNull(activity.getNextStartedActivityForResult());
	}

	@Test
	public void appendRefusesWhatItCannotWrite() throws Exception {
		// Before a target has been chosen, there is nowhere to write.
		assertEquals(false, call("append", "AAAA"));
		shadowOf(controller.get().getContentResolver()).registerOutputStream(TARGET, new ByteArrayOutputStream());
		call("save", "clip.mp4", "video/mp4");
		answer(Activity.RESULT_OK, TARGET);
		// 65,540 base64 characters decode to 16,385 × 3 = 49,155 bytes, and append refuses this
		// chunk.
		assertEquals(false, call("append", "A".repeat(65_540)));
		call("abort");
		assertEquals("The file could not be saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksOpenInsideOrInTheBrowser() {
		// Asset host URLs stay in the WebView, https links go to an ACTION_VIEW intent, and mailto
		// is consumed without starting anything.
		assertFalse(navigate(HOST + "video-converter/engine.txt"));
		assertTrue(navigate("https://ffmpeg.org/"));
		assertEquals(Intent.ACTION_VIEW, activity.getNextStartedActivity().getAction());
		assertTrue(navigate("mailto:someone@example.org"));
		assertNull(activity.getNextStartedActivity());
		assertFalse(web.getWebChromeClient().onCreateWindow(view, false, true, null));
		// Intents that nothing resolves now fail, so the browser link falls back to a toast.
		shadowOf(controller.get().getApplication()).checkActivities(true);
		assertTrue(navigate("https://ffmpeg.org/"));
		assertEquals("No browser is available.", ShadowToast.getTextOfLatestToast());
	}
}
