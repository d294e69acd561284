/*
 * Builds a POST to the profile-save endpoint from a User, copying account fields and profile
 * attributes into request parameters through addParam calls in init, with UserResponseHandler
 * reading the reply. Password fields are added only when a new password is set.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import android.text.TextUtils

import com.alvira.datingapp.network.response.handler.UserResponseHandler
import com.alvira.datingapp.storage.model.User
import com.google.gson.Gson

import app.dialogs.Md5Utils

class SaveUserReq(context: Context, user: User) : BaseRequest<User>(context, "POST", "/user/saveProfile", UserResponseHandler()) {
    init {
        addParam("email", user.email)
        addParam("username", user.username)
        addParam("birthday", user.birthday)
        // A null aboutMe is sent as an empty string instead of being passed on as null.
        addParam("aboutMe", user.profile.aboutMe?:"")

        addParam("gender", user.profile.gender)
        // Interests and languages go out as JSON text, each serialised by its own Gson instance,
        // not as repeated parameters.
        addParam("interests", Gson().toJson(user.profile.interests))
        addParam("language", Gson().toJson(user.profile.languages))
        addParam("relationship", user.profile.relationship)
        addParam("smoker", user.profile.smoker)
        addParam("height", user.profile.height)
        addParam("childs", user.profile.childs)
        addParam("figure", user.profile.figure)
        addParam("alcoholic", user.profile.alcoholic)
        addParam("qualification", user.profile.qualification)
        addParam("occupation", user.profile.occupation)

        // Nothing password-related is sent unless newPassword is non-empty. The current password
        // is added only when hasPassword is true and it is non-empty too, and both are sent as
        // Md5Utils.hash results.
        if (!TextUtils.isEmpty(user.newPassword)) {
            addParam("newPassword", Md5Utils.hash(user.newPassword))
            if (user.hasPassword && !TextUtils.isEmpty(user.password)) {
                addParam("password", Md5Utils.hash(user.password))
            }
        }
    }
}
