/*
 * Parcelable creator that rebuilds ViaAsrResult objects from a Parcel and makes ViaAsrResult
 * arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.iflytek.yd.speech.ViaAsrResult;

public final class ViaAsrResultCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return new ViaAsrResult(parcel);
  }

  @Override
  public final Object[] newArray(int size)
  {
    return new ViaAsrResult[size];
  }
}
