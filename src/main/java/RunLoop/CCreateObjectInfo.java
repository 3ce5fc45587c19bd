package RunLoop;

/** What the runtime knows of an object as it creates it; the web view reads none of it. */
public class CCreateObjectInfo {
}
