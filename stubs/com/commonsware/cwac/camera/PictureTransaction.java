// Stand-in for cwac-camera's PictureTransaction (not served): the handle of one takePicture call.
package com.commonsware.cwac.camera;

public class PictureTransaction {
}
