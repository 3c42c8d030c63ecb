package app.payment.util;

import android.graphics.Path;

import java.io.Serializable;

public class SerializablePath extends Path implements Serializable {

}
