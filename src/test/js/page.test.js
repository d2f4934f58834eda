'use strict';
// The page's screen (app.js) with a stand-in bridge, its elements plain objects.
const test = require('node:test');
const assert = require('node:assert');

test('releases a scan batch whose document is gone, so the shell takes the next scan', async () => {
  const released = [];
  const elements = {};
  global.window = global;
  global.document = { getElementById: (id) => elements[id] || (elements[id] = {
    classList: { toggle() {} }, querySelectorAll: () => [], replaceChildren() {} }) };
  global.AffordCore = require('../../main/assets/web/core.js');
  global.AffordDocumentsAndroid = { releaseScans: (target) => released.push(target),
    readyForScans() {}, checkRelease() {}, checkAd() {} };
  require('../../main/assets/web/app.js');
  const discarded = '0f0e0d0c-0b0a-4908-8706-050403020100';
  await window.onAffordDocumentsScans(discarded, [], '', false);
  assert.deepStrictEqual(released, [discarded]);
});
