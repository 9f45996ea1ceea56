/*
 * Base fragment holding the CameraController that subclasses use for commands.
 */
package app.ui;

import android.app.Fragment;

public class BaseFragment extends Fragment
{
    public CameraController controller;
    public BaseFragment()
    {
        super();
    }
}
