@powershell -Command "Start-Process javaw -ArgumentList '-jar','\"%~dp0target\stick.jar\"','elevated' -WorkingDirectory '%~dp0' -Verb RunAs"
