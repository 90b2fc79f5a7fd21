(function () {
    var data = appData();
    if (!data) return;
    sendStyle();
    sendToApp('token', data.csrf || '');
    sendToApp('userName', data.user || '');
    sendToApp('menu', data.menu || '[]');
})();
