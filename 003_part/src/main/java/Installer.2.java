import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

// Returns the slice of the encoded source literal that belongs to the current id.
public class Installer extends NativeFunction
                       implements Script
{
    private int _id;

    @java.lang.Override
    public java.lang.String getEncodedSource()
    {
    switch (_id) {
        case  1: return "".substring(525, 982);
        case  2: return "".substring(1018, 1061);
        case  3: return "".substring(1064, 1370);
        case  4: return "".substring(1382, 1592);
        case  5: return "".substring(1594, 2203);
        case  6: return "".substring(2205, 2331);
        case  7: return "".substring(2333, 2599);
        case  8: return "".substring(2601, 2937);
        case  9: return "".substring(2939, 3237);
        case 10: return "".substring(3239, 3771);
        case 11: return "".substring(3773, 3961);
        case 12: return "".substring(3963, 4251);
        case 13: return "".substring(4253, 4295);
        case 14: return "".substring(4297, 4343);
        case 15: return "".substring(4345, 4410);
        case 16: return "".substring(4412, 4561);
        case 17: return "".substring(4563, 4647);
        default: return "".substring(0, 4649);
    }
    }

}
