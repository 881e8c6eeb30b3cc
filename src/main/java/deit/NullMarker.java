/*
 * Placeholder object that equals null or itself and prints as the text null.
 */
package deit;

final class NullMarker
{
    public final boolean equals(Object obj)
    {
        if(obj !=null && obj !=this)
            return false;
        else
            return true;
    }

    public final String toString()
    {
        return "null";
    }

    NullMarker()
    {
    }

}
