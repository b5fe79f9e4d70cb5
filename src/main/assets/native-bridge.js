/*
 * Wraps the SurveyNative JavaScript interface of the app's web view, and defines
 * window.SurveyBLE, whose handlers the native side calls for Bluetooth LE events.
 */
(function () {
  "use strict";
  var CHUNK = 100000;

  function native() {
    if (!window.SurveyNative) throw new Error("SurveyNative unavailable");
    return window.SurveyNative;
  }

  // UTF-8 text (or an ArrayBuffer / Uint8Array) to base64.
  function toBase64(content) {
    var bytes = typeof content === "string" ? new TextEncoder().encode(content) : new Uint8Array(content);
    var binary = "";
    for (var i = 0; i < bytes.length; i += 0x8000) {
      binary += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(binary);
  }

  // Streams content through beginExport / exportChunk / finishExport; true once the
  // save-as picker is on its way, false when the native side refused.
  function exportFile(name, mimeType, content) {
    var bridge = native();
    if (!bridge.beginExport(name, mimeType)) return false;
    var encoded = toBase64(content);
    for (var i = 0; i < encoded.length; i += CHUNK) {
      if (!bridge.exportChunk(encoded.substring(i, i + CHUNK))) {
        bridge.cancelExport();
        return false;
      }
    }
    bridge.finishExport();
    return true;
  }

  var listeners = [];

  function emit(event, value) {
    listeners.forEach(function (listener) { listener(event, value); });
  }

  window.SurveyBLE = {
    connected: function (name) { emit("connected", name); },
    data: function (base64) { emit("data", base64); },
    lost: function (message) { emit("lost", message); },
    error: function (message) { emit("error", message); },
    onEvent: function (listener) { listeners.push(listener); }
  };

  window.NativeBridge = {
    exportFile: exportFile,
    bleStart: function (serviceUuid, characteristicUuid) { native().bleStart(serviceUuid, characteristicUuid); },
    bleStop: function () { native().bleStop(); },
    license: function () { native().license(); }
  };
})();
