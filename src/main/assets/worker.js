// Runs FFmpeg off the page's thread. The core fetches ffmpeg-core.wasm from beside this script.
importScripts('/video-converter/ffmpeg-core.js');

const ARGS = {
	mp4: ['-c:v', 'libx264', '-pix_fmt', 'yuv420p', '-c:a', 'aac'],
	mp3: ['-vn', '-c:a', 'libmp3lame']
};
let core;

onmessage = async ({data: {input, format}}) => {
	const log = [];
	try {
		// The core is loaded once, on the first conversion.
		const ffmpeg = await (core = core || createFFmpegCore());
		ffmpeg.setLogger(({message}) => log.push(message) > 5 && log.shift());
		ffmpeg.setProgress(({progress}) => postMessage({progress}));
		const output = 'output.' + format;
		ffmpeg.FS.writeFile('input', input);
		const code = ffmpeg.exec('-i', 'input', ...ARGS[format], output);
		ffmpeg.reset();
		ffmpeg.FS.unlink('input');
		if (code !== 0) throw new Error('FFmpeg exited with code ' + code + '.\n' + log.join('\n'));
		const bytes = ffmpeg.FS.readFile(output);
		ffmpeg.FS.unlink(output);
		postMessage({output: bytes}, [bytes.buffer]);
	} catch (e) {
		postMessage({error: e.message || String(e)});
	}
};
