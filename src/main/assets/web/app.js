'use strict';
// The page's screen, joined to the shell's bridge AffordDocumentsAndroid and the window.on…
// functions that the shell calls.
(function () {
  // android:versionCode in AndroidManifest.xml
  const BUILD_VERSION_CODE = 1;
  const bridge = window.AffordDocumentsAndroid;
  const element = (id) => document.getElementById(id);
  let scanDocument = new AffordCore.ScanDocument();
  let textOpen = false;

  function status(message, error) {
    element('status').textContent = message;
    element('status').classList.toggle('error', Boolean(error));
  }

  function render() {
    const list = element('pages');
    for (const image of list.querySelectorAll('img')) URL.revokeObjectURL(image.src);
    list.replaceChildren();
    scanDocument.pages.forEach((page, index) => {
      const item = document.createElement('li');
      const image = document.createElement('img');
      image.src = URL.createObjectURL(new Blob([page.jpeg], { type: 'image/jpeg' }));
      image.alt = 'Seite ' + (index + 1);
      const recognize = document.createElement('button');
      recognize.type = 'button';
      recognize.textContent = 'Text erkennen';
      recognize.onclick = () => recognizeText(page);
      const remove = document.createElement('button');
      remove.type = 'button';
      remove.textContent = 'Entfernen';
      remove.onclick = () => {
        if (!confirm('Seite ' + (index + 1) + ' entfernen?')) return;
        scanDocument.pages.splice(index, 1);
        render();
      };
      item.append(image, recognize, remove);
      list.append(item);
    });
    const imported = scanDocument.imported;
    element('imported').hidden = !imported;
    if (imported) {
      element('imported').textContent = imported.name + ' · '
        + Math.max(1, Math.round(imported.bytes.length / 1024)) + ' KB';
    }
    // A document holds either scans or one imported PDF.
    element('capture').disabled = element('pick').disabled = Boolean(imported) || scanDocument.free < 1;
    element('import').disabled = scanDocument.pages.length > 0 || Boolean(imported);
    element('save').disabled = !imported && scanDocument.pages.length === 0;
  }

  async function recognizeText(page) {
    openText('Text wird erkannt …');
    try {
      const text = await AffordRecognition.recognize(page.jpeg);
      element('text').value = text;
      if (!text) status('Auf dieser Seite wurde kein Text erkannt.', false);
    } catch (error) {
      element('text').value = '';
      status('Die Texterkennung ist fehlgeschlagen.', true);
    }
  }

  function openText(text) {
    element('text').value = text;
    element('text-panel').hidden = false;
    textOpen = true;
  }

  function closeText() {
    element('text-panel').hidden = true;
    textOpen = false;
  }

  element('capture').onclick = () => bridge.captureScan(scanDocument.target);
  element('pick').onclick = () => bridge.pickScans(scanDocument.target, scanDocument.free);
  element('import').onclick = () => bridge.pickPdf();
  element('close-text').onclick = closeText;
  element('copy').onclick = () => {
    const copied = bridge.copyRecognizedText(element('text').value);
    status(copied ? 'Text kopiert.' : 'Der Text konnte nicht kopiert werden.', !copied);
  };
  element('discard').onclick = () => {
    if (!confirm('Dokument verwerfen? Alle Seiten gehen verloren.')) return;
    scanDocument = new AffordCore.ScanDocument();
    closeText();
    status('', false);
    render();
  };
  element('filename').value = AffordCore.defaultName(new Date());
  element('save').onclick = () => {
    let pdf;
    try {
      pdf = scanDocument.pdf();
    } catch (error) {
      status('Das PDF konnte nicht erstellt werden.', true);
      return;
    }
    if (!bridge.startPdf(element('filename').value.trim())) {
      status('Der Dateiname ist ungültig: Buchstaben, Ziffern, Leerzeichen, Punkt, Unterstrich '
        + 'oder Bindestrich, höchstens 85 Zeichen und die Endung .pdf.', true);
      return;
    }
    for (const chunk of AffordCore.base64Chunks(pdf)) {
      if (!bridge.appendPdf(chunk)) {
        bridge.cancelPdf();
        status('Das PDF konnte nicht übergeben werden.', true);
        return;
      }
    }
    bridge.finishPdf();
    status('Wähle den Speicherort für das PDF.', false);
  };

  window.onAffordDocumentsScans = async (target, ids, message, error) => {
    // A batch for a discarded or reloaded document is released, so the shell takes the next scan.
    if (target !== scanDocument.target) return bridge.releaseScans(target);
    try {
      for (const id of ids) {
        const response = await fetch('scan-input/' + id, { cache: 'no-store' });
        if (!response.ok) throw new Error(response.status);
        scanDocument.addPage(new Uint8Array(await response.arrayBuffer()));
      }
    } catch (failure) {
      message = 'Ein Scan konnte nicht geladen werden.';
      error = true;
    } finally {
      bridge.releaseScans(target);
    }
    status(message, error);
    render();
  };

  window.onAffordPdfPicked = async (id, name) => {
    try {
      const response = await fetch('pdf-input/' + id, { cache: 'no-store' });
      if (!response.ok) throw new Error(response.status);
      scanDocument.imported = { name, bytes: new Uint8Array(await response.arrayBuffer()) };
      status('', false);
    } catch (failure) {
      status('Die PDF-Datei konnte nicht gelesen werden.', true);
    } finally {
      bridge.releasePdf(id);
    }
    render();
  };

  window.onAffordDocumentsExport = status;

  window.onAffordDocumentsRelease = (body) => {
    let android;
    try {
      android = JSON.parse(body).platforms.android;
    } catch (error) {
      return;
    }
    if (!android || !Number.isInteger(android.versionCode)
        || android.versionCode <= BUILD_VERSION_CODE) return;
    const button = element('update');
    button.textContent = 'Update installieren (' + android.version + ')';
    button.hidden = false;
    button.onclick = () => {
      button.disabled = true;
      bridge.installUpdate(android.versionCode);
    };
  };

  window.onAffordUpdateStatus = (message, checking) => {
    element('update-status').textContent = message;
    element('update').disabled = checking;
  };

  window.onAffordDocumentsAd = (body) => {
    let ad;
    try {
      ad = JSON.parse(body);
    } catch (error) {
      return;
    }
    if (!ad || typeof ad.title !== 'string' || typeof ad.text !== 'string'
        || typeof ad.link !== 'string' || !ad.link.startsWith('https://')) return;
    element('ad-title').textContent = ad.title;
    element('ad-text').textContent = ad.text;
    element('ad-link').href = ad.link;
    element('ad').hidden = false;
  };

  window.onAffordDocumentsBack = () => {
    if (!textOpen) return false;
    closeText();
    return true;
  };

  render();
  bridge.readyForScans();
  bridge.checkRelease();
  bridge.checkAd();
})();
