(function () {
    var data = appData();
    if (data) sendToApp('token', data.csrf || '');
    var form = document.querySelector('form.register-form');
    if (!form) return;
    [['email', 'signUpEmail'], ['password', 'signUpPassword']].forEach(function (pair) {
        var input = form.elements[pair[0]];
        if (!input) return;
        sendToApp(pair[1], input.value);
        if (input.dataset.appWatched) return;
        input.dataset.appWatched = 'yes';
        input.addEventListener('input', function () { sendToApp(pair[1], input.value); });
    });
})();
