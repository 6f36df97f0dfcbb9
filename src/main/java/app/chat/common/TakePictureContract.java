package app.chat.common;

import androidx.activity.result.contract.ActivityResultContracts;

/** ChatSettingsAct's name for AndroidX's TakePicture contract. */
public class TakePictureContract extends ActivityResultContracts.TakePicture {
}
