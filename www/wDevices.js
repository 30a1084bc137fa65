/*
 * JavaScript side of the wDevices plugin: each call goes through cordova.exec to the service
 * wDevices. Init answers success; ScanStart(mode, title) answers a JSON string, {"base64Str": ...}
 * with the first image as PNG, or {"msg": ...} on error.
 */
var exec = require('cordova/exec');

exports.Init = function (success, error) {
    exec(success, error, 'wDevices', 'Init', []);
};

exports.ScanStart = function (mode, title, success, error) {
    exec(success, error, 'wDevices', 'ScanStart', [mode, title]);
};
