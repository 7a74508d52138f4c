// Stand-in for the phone's JSR-135 (MMAPI) RecordControl, which no registry serves here:
// only the members the program calls. The microphone player of stubs/ implements it.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.media.MediaException;

public interface RecordControl extends javax.microedition.media.Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
