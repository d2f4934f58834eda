'use strict';
// Where each scan sits on its PDF page: an A4 page turned to the scan's orientation, the scan
// scaled to fit inside the margins and centred. Units are PDF points (1/72 inch).
(function (root) {
  const A4 = [595.28, 841.89];
  const MARGIN = 28.35; // 10 mm

  function placeScan(width, height) {
    if (!(width > 0 && height > 0)) throw new RangeError('Ungültige Bildgröße');
    const landscape = width > height;
    const pageWidth = landscape ? A4[1] : A4[0];
    const pageHeight = landscape ? A4[0] : A4[1];
    const scale = Math.min((pageWidth - 2 * MARGIN) / width, (pageHeight - 2 * MARGIN) / height);
    const drawnWidth = width * scale;
    const drawnHeight = height * scale;
    return {
      pageWidth, pageHeight, width: drawnWidth, height: drawnHeight,
      x: (pageWidth - drawnWidth) / 2, y: (pageHeight - drawnHeight) / 2,
    };
  }

  const api = { placeScan };
  if (typeof module === 'object' && module.exports) module.exports = api;
  else root.AffordGeometry = api;
})(this);
