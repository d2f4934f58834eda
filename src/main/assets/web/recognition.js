'use strict';
// Text recognition with Tesseract (German and English) from the files bundled under ocr/.
(function (root) {
  let worker = null;

  function loadScript(src) {
    return new Promise((resolve, reject) => {
      const script = document.createElement('script');
      script.src = src;
      script.onload = resolve;
      script.onerror = () => reject(new Error(src));
      document.head.appendChild(script);
    });
  }

  async function createWorker() {
    if (!root.Tesseract) await loadScript('ocr/tesseract.min.js');
    const url = (path) => new URL(path, document.baseURI).href;
    // OEM 1 (LSTM only) makes Tesseract take the -lstm cores from ocr/core.
    return root.Tesseract.createWorker('deu+eng', 1, {
      workerPath: url('ocr/worker.min.js'),
      corePath: url('ocr/core'),
      langPath: url('ocr/lang'),
      workerBlobURL: false,
      gzip: true,
    });
  }

  /** Resolves to the text recognised in the JPEG bytes. */
  async function recognize(jpeg) {
    worker = worker || createWorker();
    try {
      const result = await (await worker).recognize(new Blob([jpeg], { type: 'image/jpeg' }));
      return result.data.text.trim();
    } catch (error) {
      worker = null;
      throw error;
    }
  }

  root.AffordRecognition = { recognize };
})(this);
