package com.lorranor.driver.service;

interface ILoginService {
    void updateLogin(String duid, String token);
}
