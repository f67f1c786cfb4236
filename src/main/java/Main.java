/*
 * Chooses a renderer class name from the first command-line argument, or from the JVM vendor when
 * no argument is given. It loads and instantiates that class by reflection and opens a JaliceFrame
 * with it and a new JaliceTeddy, and only prints any failure.
 */
import edu.cmu.cs.stage3.alice.scenegraph.renderer.RendererInfo;

import ui.JaliceFrame;
import ui.JaliceTeddy;

public class Main {
    public static void main(String[] args) {
        String renderername;
        if (args.length > 0)
            renderername = args[0];
        else {
            String vendor = System.getProperty("java.vendor");
            // A vendor string starting with "Microsoft" selects the directx3 renderer info, and
            // every other vendor gets directx7.
            if (vendor.startsWith("Microsoft"))
                renderername =
                    "edu.cmu.cs.stage3.alice.scenegraph.renderer.directx3renderer.RendererInfo";
            else
                renderername =
                    "edu.cmu.cs.stage3.alice.scenegraph.renderer.directx7renderer.RendererInfo";
        }

        try {
            Class cls = Class.forName(renderername);
            RendererInfo ri = (RendererInfo)cls.newInstance();
            JaliceTeddy jt = new JaliceTeddy();
            new JaliceFrame(ri, jt);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
