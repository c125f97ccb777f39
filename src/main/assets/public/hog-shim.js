// HOG portal shim, evaluated by MainActivity after each page load. PDFs that the page opens or
// downloads as blob: or data:application/pdf URLs cannot go through the WebView's download path;
// they are read as base64 and printed through the HogPrint plugin.
(function () {
  if (window.__hogShim) return;
  window.__hogShim = true;

  function isPdfUrl(url) {
    return typeof url === 'string' && (url.indexOf('blob:') === 0 || url.indexOf('data:application/pdf') === 0);
  }

  function printPdf(url, name) {
    return fetch(url).then(function (r) { return r.blob(); }).then(function (blob) {
      return new Promise(function (resolve, reject) {
        var reader = new FileReader();
        reader.onload = function () { resolve(String(reader.result).split(',')[1]); };
        reader.onerror = reject;
        reader.readAsDataURL(blob);
      });
    }).then(function (data) {
      return window.Capacitor.Plugins.HogPrint.print({ data: data, name: name || document.title });
    }).catch(function (e) { console.error('HogPrint: ' + e); });
  }

  document.addEventListener('click', function (ev) {
    var a = ev.target && ev.target.closest ? ev.target.closest('a[href]') : null;
    if (!a || !isPdfUrl(a.href)) return;
    ev.preventDefault();
    printPdf(a.href, a.getAttribute('download'));
  }, true);

  var open = window.open;
  window.open = function (url) {
    if (isPdfUrl(url)) { printPdf(url); return null; }
    return open.apply(window, arguments);
  };
})();
