package device.connection;

import vellerel.listener.ResponseCallback;

/**
 * Declares no members of its own beyond what ResponseCallback provides.
 */
class DeviceCallbackStub implements ResponseCallback{
}
