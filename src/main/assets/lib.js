// Helpers put before every page script. Messages reach the app as console lines
// "STOREAPP:<type>:<payload>" (see models.WebData).
function sendToApp(type, payload) {
    console.log('STOREAPP:' + type + ':' + (payload == null ? '' : payload));
}

// The data-* values of the page's #app-data element, or null when the page has none.
function appData() {
    var el = document.getElementById('app-data');
    return el ? el.dataset : null;
}

function sendStyle() {
    var data = appData();
    if (data && data.style) sendToApp('style', JSON.stringify({ style: JSON.parse(data.style) }));
}
