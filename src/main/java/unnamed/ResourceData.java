package unnamed;

// TODO issue 6
public final class ResourceData {
    public static Object open(int id) { return null; }
}
