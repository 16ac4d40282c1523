// Drives the FFmpeg worker and hands its output to the Activity's VamaVideo bridge.
const $ = (id) => document.getElementById(id);
const TYPES = {mp4: 'video/mp4', mp3: 'audio/mpeg'};
// 49,152 bytes make 65,536 Base64 characters, the most the bridge takes in one append.
const CHUNK = 49152;
const worker = new Worker('/video-converter/worker.js');
let job, result;

function show(text) {
	$('status').textContent = text;
}

function done(text) {
	$('convert').disabled = false;
	show(text);
}

$('convert').onclick = async () => {
	const file = $('file').files[0];
	if (!file) return show('Choose a video first.');
	const format = document.querySelector('input[name=format]:checked').value;
	job = {name: (file.name.replace(/\.[^.]*$/, '') || 'video') + '.' + format, type: TYPES[format]};
	$('convert').disabled = true;
	$('progress').value = 0;
	show('Converting…');
	worker.postMessage({input: new Uint8Array(await file.arrayBuffer()), format});
};

worker.onmessage = ({data}) => {
	if ('progress' in data) return $('progress').value = data.progress;
	if (data.error) return done('Conversion failed: ' + data.error);
	result = {...job, output: data.output};
	$('progress').value = 1;
	$('save').disabled = false;
	done('Converted: ' + result.name);
};

worker.onerror = (e) => done('The converter could not start: ' + e.message);

$('save').onclick = () => VamaVideo.save(result.name, result.type);

// The Activity calls this once the user has picked where to save.
window.writeVamaVideoOutput = () => {
	const output = result.output;
	for (let i = 0; i < output.length; i += CHUNK) {
		if (!VamaVideo.append(btoa(String.fromCharCode.apply(null, output.subarray(i, i + CHUNK)))))
			return VamaVideo.abort();
	}
	VamaVideo.finish();
};
