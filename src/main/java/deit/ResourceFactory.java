package deit;

/** Makes the resource object for a type code of the resource pack. */
public interface ResourceFactory {
  Resource createResource(byte type);
}
