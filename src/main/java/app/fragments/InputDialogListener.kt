package app.fragments

import com.alvira.datingapp.storage.model.enums.AboutMeType

/** AboutMeSelectDialog's answer: the keys picked in list mode, or the two inputs in text mode. */
interface InputDialogListener {
    fun onTypeSelected(type: AboutMeType, selectedKeys: ArrayList<String>)
    fun onInputSubmitted(firstInput: String, secondInput: String)
}
